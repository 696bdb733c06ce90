/*
 * Fills a detail screen for one video record passed in the launching intent under "videoObj": its
 * title, author line, HTML description, source, and a thumbnail that opens an in-app YouTube
 * player when tapped. All work happens once in onCreate. If the extra is absent, only the action
 * bar title is set. Each author or source link opens through an ACTION_VIEW intent after
 * FirebaseEvent.externalUrl logs it, and once the views are filled two analytics events record the
 * selection and the screen. Leaving the screen plays a slide transition.
 */
package com.melvarix.scriptureplus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.modal.YoutubeFullWindowTimeMarker
import com.melvarix.scriptureplus.models.notes.VideoObj

class SearchDetailVideoActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_detail_video)
        getActionBarTitle().text = resources.getString(R.string.video)
        // The null check guards the cast below, so a missing extra leaves the layout unfilled
        // instead of throwing.
        if (intent.getSerializableExtra("videoObj") != null) {

            val videoObj=intent.getSerializableExtra("videoObj") as VideoObj
            findViewById<TextView>(R.id.video_titles).text = videoObj.title.trim()
            findViewById<TextView>(R.id.video_titles).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(24F))

            if(URLUtil.isValidUrl(videoObj.artist)){
                // With a valid artist URL and year 2019, author "Ann" gives "<a
                // href='url'>Ann</a>,  2019". An author that is empty after every "null" substring
                // is removed gives just "2019" with no link. A year of 0 or less gives the link
                // alone, padded with spaces.
                findViewById<TextView>(R.id.video_author).text = AppRun.removeUnderLinesLink(if(videoObj.year>0){if(videoObj.author.trim().replace("null","", false)!="") "<a href='"+videoObj.artist+"'>"+videoObj.author.trim().replace("null","", false)+"</a>,  "+videoObj.year else videoObj.year.toString()}else
                    "<a href='"+videoObj.artist+"'> "+videoObj.author.trim().replace("null","", false)+" </a> ")
                // Any exception from parsing or launching, such as no app able to handle the URL,
                // is caught and ignored, so the tap just does nothing.
                findViewById<TextView>(R.id.video_author).setOnClickListener {
                    try {
                        val i = Intent(Intent.ACTION_VIEW)
                        val u = Uri.parse(videoObj.artist)
                        i.data = u
                        FirebaseEvent.externalUrl(u, "videos", videoObj.id.toString(),videoObj.title)
                        startActivity(i)
                    } catch (e: Exception) {

                    }
                }
            }else {
                // Without a URL the author stays plain text. An author stored as the literal
                // "null" with year 2019 yields "null, 2019", which the replace turns into " 2019".
                findViewById<TextView>(R.id.video_author).text = (if (videoObj.year > 0) videoObj.author.trim() + ", " + videoObj.year else videoObj.author.trim()).replace("null,", "", false)
            }
            findViewById<TextView>(R.id.video_author).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16F))

            findViewById<TextView>(R.id.video_desc).text = Html.fromHtml(videoObj.description_long)
            findViewById<TextView>(R.id.video_desc).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17F))

            // The extra line spacing is a dip value from AppRun.calculateInterlineSize converted
            // to pixels with the application's display metrics. The multiplier stays 1.
            findViewById<TextView>(R.id.video_desc).setLineSpacing(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,AppRun.calculateInterlineSize(8F), Application.instance.resources.displayMetrics),  1F)

            // The source block is skipped when source is empty. A valid source_url becomes a link
            // labelled with the source name. Otherwise a source that is itself a valid URL links
            // to itself, and anything else is shown as plain text.
            if(videoObj.source!=""){
                if(URLUtil.isValidUrl(videoObj.source_url)){
                    findViewById<TextView>(R.id.video_source).text = Html.fromHtml("<b>"+Application.instance.resources.getString(R.string.source)+"</b><br/><a href='" + videoObj.source_url + "'>" + videoObj.source + "</a> ")
                    findViewById<TextView>(R.id.video_source).setOnClickListener {
                        try{
                            val i = Intent(Intent.ACTION_VIEW)
                            val u = Uri.parse(videoObj.source_url)
                            i.data = u
                            FirebaseEvent.externalUrl(u, "videos", videoObj.id.toString(),videoObj.title)
                            startActivity(i)
                        }catch (e:Exception){

                        }

                    }
                }else{
                    // The else below pairs with the inner URL check. A source equal to the literal
                    // "null" therefore sets no text, though the font size is still applied.
                    if(videoObj.source!="null")
                        if(URLUtil.isValidUrl(videoObj.source)){
                            findViewById<TextView>(R.id.video_source).text = Html.fromHtml("<b>"+Application.instance.resources.getString(R.string.source)+"</b> <br/><a href='" + videoObj.source + "'>" + videoObj.source + "</a> ")
                            findViewById<TextView>(R.id.video_source).setOnClickListener {
                                try{
                                    val i = Intent(Intent.ACTION_VIEW)
                                    val u = Uri.parse(videoObj.source)
                                    i.data = u
                                    FirebaseEvent.externalUrl(u, "videos", videoObj.id.toString(),videoObj.title)
                                    startActivity(i)
                                }catch (e:Exception){

                                }
                            }
                        }else
                            findViewById<TextView>(R.id.video_source).text = Html.fromHtml("<b>"+Application.instance.resources.getString(R.string.source)+"</b><br/>" + videoObj.source )
                }

                findViewById<TextView>(R.id.video_source).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16F))
            }

            // Tapping the thumbnail does nothing when youtube_url is empty. Otherwise the player
            // is built from the video id that AppRun.getYoutubeIdFromUrlString extracts, and its
            // trailing callback is empty.
            findViewById<CardView>(R.id.image_card).setOnClickListener {
                if(videoObj.youtube_url!="") {
                    YoutubeFullWindowTimeMarker(this, R.layout.template_popup_youtube_full2, window.decorView.rootView, AppRun.getYoutubeIdFromUrlString(videoObj.youtube_url), null, null)
                    {

                    }
                }
            }
            findViewById<ImageView>(R.id.image_video_yt)?.visibility = View.VISIBLE

            // The screen width in pixels feeds the override(width, 0) size passed to Glide below.
            val displayMetrics = DisplayMetrics()
            (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
            try {
                // youtubeThumb2 loads first, and youtubeThumb is requested only if that load
                // fails. Exceptions and OutOfMemoryError are swallowed, so an image failure never
                // closes the screen. The request uses the application context, not the activity.
                Glide.with(Application.instance.baseContext)
                        .load(videoObj.youtubeThumb2)
                        .centerInside()
                        .placeholder(R.drawable.image_loading)
                        .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                        .error(Glide.with(Application.instance.baseContext)
                                .load(videoObj.youtubeThumb))
                        .into(findViewById<ImageView>(R.id.image_video))
            }catch (e:Exception){

            }catch (e:OutOfMemoryError){

            }

            val params2 = Bundle()
            params2.putString("ITEM_REFERRER", "search")
            // The author name is capped at 100 characters before it goes into the analytics
            // bundle.
            params2.putString("AUTHOR_NAME", videoObj.author.take(100))

            FirebaseEvent.selectContent(params2, videoObj.id, videoObj.title.trim(), "videos")

            // The screen-view event names the object as "Video " plus the trimmed title, with
            // "search" as the referrer.
            val params = Bundle()
            params.putInt("object_id", videoObj.id)
            params.putString("object_name", videoObj.title.trim())
            params.putString("object_type", "videos")
            params.putString("object_referrer", "search")
            FirebaseEvent.currentScreen(this, "Video " + videoObj.title.trim(), "Video", params)

        }

    }
    /**
     * Navigating up behaves exactly like the back button, which ends in the overridden finish
     * below.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }
    /**
     * overridePendingTransition must come right after super.finish() to replace the default exit
     * animation with the slide.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
