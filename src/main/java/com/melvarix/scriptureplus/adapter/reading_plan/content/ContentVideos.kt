/*
 * Fills a video page from the item's JSON detail. The title comes from the item, while the short
 * description and the YouTube thumbnail come from the parsed VideoObj, and text sizes and line
 * spacing go through AppRun's scaling.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.content

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.modal.YoutubeFullWindowTimeMarker
import com.melvarix.scriptureplus.models.notes.VideoObj
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

import org.json.JSONObject

/**
 * Binds a video item's JSON detail into an already inflated view. Tapping the thumbnail plays
 * the video from the item's marker time for its marker duration.
 */
class ContentVideos(val context: Context, val view: ViewGroup, val item: SectionContents) {

    init {
        // JSONObject throws if json_detail_object is not valid JSON, so a bad detail fails the
        // constructor before any view is touched.
        val video = VideoObj(JSONObject(item.json_detail_object), "full_data")

        val title = view.findViewById<TextView>(R.id.title)
        val desc = view.findViewById<TextView>(R.id.desc)
        val image = view.findViewById<ImageView>(R.id.image)

        title.text = item.getTitle()
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(22f))
        // The extra spacing is given in dp and turned into pixels with the display metrics; the
        // multiplier 1.0 leaves the line height otherwise unchanged.
        desc.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.getInstance().resources.displayMetrics), 1.0f)
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
        desc.text = video.description_short

        try {
            Glide.with(Application.instance.baseContext)
                .load(video.getYoutubeThumb()).centerCrop()
                .placeholder(R.drawable.image_loading)
                .into(image)
        } catch (e: Exception) {}

        image.setOnClickListener {
            // An empty youtube_url makes the tap do nothing. Otherwise the id is taken from the
            // URL and the popup is shown over view, with an empty completion callback.
            if (video.youtube_url != "") {
                YoutubeFullWindowTimeMarker(context, R.layout.template_popup_youtube_full2, view,
                    AppRun.getYoutubeIdFromUrlString(video.youtube_url), item.marker_time, item.marker_time_duration) {}
            }
        }
    }
}
