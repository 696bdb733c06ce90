/*
 * Builds one gallery page per MediaImage: title, author line, long HTML description, optional
 * source line and a large image. The text sizes and description line spacing come from AppRun
 * helpers applied to fixed base values. The author and source lines become tappable links only
 * when the matching field holds a valid URL. A tap logs a FirebaseEvent external-URL event and
 * then opens the link with ACTION_VIEW. Tapping the image opens a PhotoFullWindow. Each page is
 * added to the container and returned as its own key.
 */
package com.melvarix.scriptureplus.adapter.gallery

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.modal.PhotoFullWindow
import com.melvarix.scriptureplus.models.notes.MediaImage

class ImagesViewPager(val context: Context, private val listDate: ArrayList<MediaImage>) : PagerAdapter() {

    override fun getCount(): Int {
        return listDate.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Pages are matched by identity, because instantiateItem returns the inflated view itself.
        return view === `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val layoutInflater = LayoutInflater.from(context)
        val view: ViewGroup = layoutInflater.inflate(R.layout.template_gallery_image, container, false) as ViewGroup
        view.findViewById<TextView>(R.id.image_title).text = listDate[position].title.trim()
        view.findViewById<TextView>(R.id.image_title).textSize = AppRun.calculateFontSize(24.0f).toFloat()

        // The label is "images" when imageType is "image" and "charts" for any other value. It is
        // passed with every link-tap event this page logs.
        val mediaType:String= if (listDate[position].imageType == "image"){
            "images"
        }else{
            "charts"
        }

        // The artist field is treated as a link target only when it is a valid URL. The author
        // name shown with it has every "null" substring removed.
        if (URLUtil.isValidUrl(listDate[position].artist)) {
            val artist= listDate[position].author.trim().replace("null","")
            val text: String
            // Example: with author "Smith" and year 1890, the text is the linked name followed by
            // ", 1890 ". If the author reduces to empty, only "1890 " remains and no link is
            // shown. With a year of 0 or less, the link is always built, even around an empty
            // name.
            if (listDate[position].year > 0) {
                text = if (artist != "") {
                    "<a href='" + listDate[position].artist + "'>" + artist + "</a>, " + listDate[position].year + " "
                } else {
                    listDate[position].year.toString() + " "
                }
            } else {
                text = "<a href='" + listDate[position].artist + "'> " + artist + " </a> "
            }

            view.findViewById<TextView>(R.id.image_author).text = AppRun.removeUnderLinesLink(text)
            view.findViewById<TextView>(R.id.image_author).setOnClickListener {
                // The event is logged before the activity starts. Any exception from parsing,
                // logging or starting the activity is caught, so a tap that no app can handle does
                // nothing.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val data = Uri.parse(listDate[position].artist)
                    intent.data = data
                    FirebaseEvent.externalUrl(
                        data,
                        mediaType,
                        listDate[position].id.toString(),
                        listDate[position].title
                    )
                    context.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        } else {
            var text: String
            if (listDate[position].year > 0) {
                text = listDate[position].author.trim() + ", " + listDate[position].year
            } else {
                text = listDate[position].author.trim()
            }
            // Only "null," with the comma is removed. Example: author "null" with year 1890 gives
            // "null, 1890", which becomes " 1890".
            text=text.replace("null,","")
            view.findViewById<TextView>(R.id.image_author).text = text
        }
        view.findViewById<TextView>(R.id.image_author).textSize = AppRun.calculateFontSize(16.0f).toFloat()

        view.findViewById<TextView>(R.id.image_desc).text = Html.fromHtml(listDate[position].description_long)
        view.findViewById<TextView>(R.id.image_desc).textSize = AppRun.calculateFontSize(17.0f).toFloat()
        // The interline size from AppRun is read as dp and converted to pixels with the display
        // metrics. It is then added as extra spacing with a multiplier of 1.0.
        view.findViewById<TextView>(R.id.image_desc).setLineSpacing(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8.0f).toFloat(), Application.instance.resources.displayMetrics
            ), 1.0f
        )

        // The source line is filled only when source is non-empty. A valid source_url wins and
        // becomes the link target, with source as its text. Otherwise, unless source is the
        // literal "null", source is shown as a link when it is itself a valid URL and as plain
        // text when it is not.
        if (listDate[position].source != "") {
            if (URLUtil.isValidUrl(listDate[position].source_url)) {
                val text =
                    "<b>" + Application.instance.resources.getString(R.string.source) + "</b><br/><a href='" + listDate[position].source_url + "'>" + listDate[position].source + "</a> "
                view.findViewById<TextView>(R.id.image_source).text = Html.fromHtml(text)
                view.findViewById<TextView>(R.id.image_source).setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val data = Uri.parse(listDate[position].source_url)
                    intent.data = data
                    // In this listener, the URI parse and the event logging run before the try
                    // block, and only startActivity is guarded.
                    FirebaseEvent.externalUrl(
                        data, mediaType,
                        listDate[position].id.toString(),
                        listDate[position].title
                    )
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            } else if (listDate[position].source != "null") {
                if (URLUtil.isValidUrl(listDate[position].source)) {
                    val text =
                        "<b>" + Application.instance.resources.getString(R.string.source) + "</b><br/><a href='" + listDate[position].source + "'>" + listDate[position].source + "</a> "
                    view.findViewById<TextView>(R.id.image_source).text = Html.fromHtml(text)
                    view.findViewById<TextView>(R.id.image_source).setOnClickListener {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW)
                            val data = Uri.parse(listDate[position].source)
                            intent.data = data
                            FirebaseEvent.externalUrl(
                                data, mediaType,
                                listDate[position].id.toString(),
                                listDate[position].title
                            )
                            context.startActivity(intent)
                        } catch (e: Exception) {

                        }
                    }
                } else {
                    val text =
                        "<b>" + Application.instance.resources.getString(R.string.source) + "</b><br/>" + listDate[position].source
                    view.findViewById<TextView>(R.id.image_source).text = Html.fromHtml(text)
                }
            }
            // The font size is set whenever source is non-empty, including the "null" case, where
            // the text stays as the layout defines it.
            view.findViewById<TextView>(R.id.image_source).textSize = AppRun.calculateFontSize(16.0f).toFloat()

        }

        view.findViewById<ImageView>(R.id.image_image).setOnClickListener {
            // The popup is given the "xl" image URL, while the inline image below loads the "l"
            // URL.
            PhotoFullWindow(context, R.layout.template_popup_photo_full, view, listDate[position].getURL("xl"))
        }
        // Layout params are in pixels, so the image area is fixed at 600 pixels high on every
        // device. centerInside then fits the whole image within that area.
        view.findViewById<ImageView>(R.id.image_image).layoutParams.height = 600
        try {
            // Both Exception and OutOfMemoryError thrown while starting the load are caught, so
            // the page is still added with whatever the ImageView already shows.
            Glide.with(Application.instance.baseContext)
                .load(listDate[position].getURL("l"))
                .centerInside()
                .placeholder(R.drawable.image_loading)
                .into(view.findViewById<ImageView>(R.id.image_image))
        } catch (e: Exception) {
        } catch (e: OutOfMemoryError) {
        }

        container.addView(view)

        return view
    }

}
