/*
 * Builds one ViewPager page per VideoObj, showing the title, an author line, an HTML description,
 * an optional source block and a thumbnail. When the artist or source fields hold valid URLs, the
 * matching text is built as an HTML link. Tapping it fires FirebaseEvent.externalUrl and then
 * starts an ACTION_VIEW intent. Tapping the image card opens YoutubeFullWindowTimeMarker for the
 * video's YouTube id. As in the other gallery adapters, the inflated root view is the page key.
 */
package com.melvarix.scriptureplus.adapter.gallery

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.modal.YoutubeFullWindowTimeMarker
import com.melvarix.scriptureplus.models.notes.VideoObj

import java.util.ArrayList

/**
 * The list is read by index inside click listeners, so each listener looks up its item when
 * tapped, not when the page is built.
 */
class VideosViewPager(var context: Context, private val listDate: ArrayList<VideoObj>) : PagerAdapter()
{

	override fun getCount(): Int
	{
		return listDate.size
	}
	override fun destroyItem(container: ViewGroup, position: Int, `object`: Any)
	{
		container.removeView(`object` as View)
	}
	override fun instantiateItem(container: ViewGroup, position: Int): Any
	{
		val rootView: ViewGroup = LayoutInflater.from(context).inflate(
			R.layout.template_gallery_video, container, false
		) as ViewGroup
		rootView.findViewById<TextView>(R.id.video_titles).text = listDate[position].title.toString().trim()
		rootView.findViewById<TextView>(R.id.video_titles).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(24f).toFloat())

		// A valid artist URL becomes the link target, and the author becomes the link text.
		if (URLUtil.isValidUrl(listDate[position].artist))
		{
			// The literal text "null" is removed wherever it appears, so a null author becomes an
			// empty string.
			var itemData: String = listDate[position].author.toString().trim().replace("null", "")
			// Three cases apply. Year > 0 with no author shows the bare year, unlinked. Year > 0
			// with an author gives "<a href='URL'>Name</a>,  2010". Otherwise the author alone is
			// linked.
			if (listDate[position].year > 0)
			{
				if (itemData!!.equals(""))
				{
					itemData = listDate[position].year.toString()
				} else
				{
					itemData = "<a href='" + listDate[position].artist + "'>"  + itemData + "</a>,  " + listDate[position].year
				}
			} else
			{
				itemData = "<a href='" + listDate[position].artist + "'> " + itemData + " </a> "
			}
			rootView.findViewById<TextView>(R.id.video_author).text = AppRun.removeUnderLinesLink(itemData)
			// A tap anywhere on the author view opens the artist URL. The event is logged before
			// the activity starts. Failures, such as no app to handle the intent, are caught.
			rootView.findViewById<TextView>(R.id.video_author).setOnClickListener {
				try {
					val browserIntent = Intent("android.intent.action.VIEW", Uri.parse(listDate[position].artist))
					FirebaseEvent.externalUrl(Uri.parse(listDate[position].artist), "videos", listDate[position].id.toString(),listDate[position].title.toString())
					context!!.startActivity(browserIntent)
				}catch (ex:Exception){}
			}
		} else
		{

			// Without an artist URL the line is plain text. Removing "null," covers a null author
			// with a year, so "null, 2015" becomes " 2015".
			rootView.findViewById<TextView>(R.id.video_author).text =
				(if (listDate[position].year > 0)
				{
					(listDate[position].author.toString().trim() + ", " + listDate[position].year)
				} else listDate[position].author.toString().trim()).replace("null,","")
		}
		rootView.findViewById<TextView>(R.id.video_author).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f).toFloat())

		rootView.findViewById<TextView>(R.id.video_desc).text = Html.fromHtml(listDate[position].description_long)
		rootView.findViewById<TextView>(R.id.video_desc).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f).toFloat())
		rootView.findViewById<TextView>(R.id.video_desc).setLineSpacing(
			TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				AppRun.calculateInterlineSize(8f),
				Application.instance!!.resources.displayMetrics
			), 1f
		)
		// The source block is filled only for a non-empty source. Otherwise video_source keeps its
		// layout defaults, including its text size.
		if (listDate[position].source != "") {


			// A valid source_url links the source name. Failing that, a source that is itself a
			// URL is linked to itself. Any other source except the text "null" is shown as plain
			// text after the label.
			if (URLUtil.isValidUrl(listDate[position].source_url)) {
				val itemData_src: String = "<b>" + Application.instance!!.resources.getString(R.string.source) + "</b><br/>" +
						"<a href='" + listDate[position].source_url + "'>" + listDate[position].source + "</a> "
				rootView.findViewById<TextView>(R.id.video_source).text = Html.fromHtml(itemData_src)
				rootView.findViewById<TextView>(R.id.video_source).setOnClickListener {
					try {
						val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(listDate[position].source_url))
						FirebaseEvent.externalUrl(Uri.parse(listDate[position].source_url), "videos", listDate[position].id.toString(),listDate[position].title.toString())
						context!!.startActivity(browserIntent)
					} catch (ex: Exception) {}
				}
			} else {
				if (listDate[position].source != "null") {
					if (URLUtil.isValidUrl(listDate[position].source)) {

						val itemData_src: String =
							"<b>" + Application.instance!!.resources.getString(R.string.source) + "</b> <br/>" +
									"<a href='" + listDate[position].source + "'>" +listDate[position].source + "</a> "
						rootView.findViewById<TextView>(R.id.video_source).text = Html.fromHtml(itemData_src)
						rootView.findViewById<TextView>(R.id.video_source).setOnClickListener {
							try {
								val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(listDate[position].source))
								FirebaseEvent.externalUrl(Uri.parse(listDate[position].source), "videos", listDate[position].id.toString(),listDate[position].title.toString())
								context!!.startActivity(browserIntent)
							} catch (ex: Exception) {}
						}
					} else {
						val itemData_src: String =
							"<b>" + Application.instance!!.resources.getString(R.string.source) + "</b><br/>" + listDate[position].source
						rootView.findViewById<TextView>(R.id.video_source).text = Html.fromHtml(itemData_src)
					}
				}
			}
			// The text size is applied only inside the source block.
			rootView.findViewById<TextView>(R.id.video_source).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f).toFloat())
		}
		// A tap does nothing when youtube_url is empty. Otherwise the URL is reduced to a video id
		// by AppRun.getYoutubeIdFromUrlString, and the trailing lambda passed to the popup is
		// empty.
		rootView.findViewById<CardView>(R.id.image_card).setOnClickListener {
			if (listDate[position].youtube_url != "") {
				YoutubeFullWindowTimeMarker(context, R.layout.template_popup_youtube_full2,
					rootView,
					AppRun.getYoutubeIdFromUrlString(listDate[position].youtube_url),
					null, null
				) {}
			}
		}
		// The safe call tolerates a layout without this play icon.
		val startPopup = rootView.findViewById<ImageView>(R.id.image_video_yt)
		startPopup?.visibility = View.VISIBLE

		// The screen width in pixels becomes Glide's target width. youtubeThumb2 is loaded first,
		// and if it fails, youtubeThumb is loaded through the error request. Glide is bound to the
		// application context, so the request follows the application lifecycle rather than this
		// page's. OutOfMemoryError is caught separately because it is an Error, not an Exception.
		try{
			val displayMetrics = DisplayMetrics()
			val windowmanager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
			windowmanager.getDefaultDisplay().getMetrics(displayMetrics)
			val width = displayMetrics.widthPixels
			Glide.with(Application.instance!!.baseContext)
				.load(listDate[position].youtubeThumb2)
				.centerInside()
				.placeholder(R.drawable.image_loading)
				.apply(RequestOptions().override(width, 0))
				.error(Glide.with(Application.instance!!.baseContext).load(listDate[position].youtubeThumb))
				.into(rootView.findViewById<ImageView>(R.id.image_video))
		}catch (ex:Exception){
		}catch (ex:OutOfMemoryError){}




		// Attaching the page here is part of the PagerAdapter contract, as in the insight adapter.
		container.addView(rootView)

		return rootView
	}
	override fun isViewFromObject(view: View, `object`: Any): Boolean
	{
		return view === `object`
	}
}
