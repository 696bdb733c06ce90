/*
 * Shows a list of note content items as cards, with every row inflated from one layout resource.
 * Each view holder looks up all the card views it might need once. Binding first attaches the
 * click callback. It then picks a bottom_content element class from the adapter's type string and
 * the item's runtime class name, and hands that element the holder and the cast item. The list can
 * be replaced with reloadItems, and the caller must then notify the adapter so the RecyclerView
 * asks for the new count and rows. An OkHttp client with a disk cache is built when the adapter is
 * created.
 */
package com.melvarix.scriptureplus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.bottom_content.AudienceElement
import com.melvarix.scriptureplus.adapter.bottom_content.CommentaryElement
import com.melvarix.scriptureplus.adapter.bottom_content.GeoLocationElement
import com.melvarix.scriptureplus.adapter.bottom_content.ImageElement
import com.melvarix.scriptureplus.adapter.bottom_content.KnoWhyElement
import com.melvarix.scriptureplus.adapter.bottom_content.LocationElement
import com.melvarix.scriptureplus.adapter.bottom_content.PGPinsightPostElement
import com.melvarix.scriptureplus.adapter.bottom_content.QAElement
import com.melvarix.scriptureplus.adapter.bottom_content.QuoteElement
import com.melvarix.scriptureplus.adapter.bottom_content.SpeakerElement
import com.melvarix.scriptureplus.adapter.bottom_content.TimeLineElement
import com.melvarix.scriptureplus.adapter.bottom_content.VideoElement
import com.melvarix.scriptureplus.models.notes.AbstractContent
import com.melvarix.scriptureplus.models.notes.Audience
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.Location
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.models.notes.Speaker
import com.melvarix.scriptureplus.models.notes.TimeLine
import com.melvarix.scriptureplus.models.notes.VideoObj

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * The template layout id is inflated for every row, so it must contain the views that the chosen
 * element classes fill in.
 */
class BottomContentRecyclerView(
    var context: Context,
    private var template: Int,
    var items: ArrayList<AbstractContent>?,
    type: String,
    private val itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<BottomContentRecyclerView.ViewHolder>() {
    /**
     * A null type, or a value other than the four handled strings, leaves rows with only their
     * click listener and nothing bound to their views.
     */
    var type: String? = type
    var client: OkHttpClient?

    init {
        // 25 * 1024 * 1024 = 26,214,400 bytes, the size limit of the HTTP response cache kept in
        // the app's cache directory.
        val cacheSize = 25 * 1024 * 1024
        // Connect, write and read each time out after 30 seconds.
        client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .cache(Cache(context.cacheDir, cacheSize.toLong()))
            .build()
    }

    /**
     * Only the reference changes, so getItemCount reports the new size only after the caller
     * triggers a notify call.
     */
    fun reloadItems(newList: ArrayList<AbstractContent>) {
        items = newList
    }


    /**
     * Holds the card views of one row so the element classes can set them without repeated
     * lookups.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        var view: View = v

        // Each template holds only some of these views, so missing ones stay null
        var txtContentVideoTitle: TextView? =
            view.findViewById<View>(R.id.txt_content_video_title) as TextView?
        var imageContentVideoThumbnail: ImageView? =
            view.findViewById<View>(R.id.image_content_video_thumbnail) as ImageView?
        var txtContentVideoAuthor: TextView? =
            view.findViewById<View>(R.id.txt_content_video_author) as TextView?
        var txtContentImageTitle: TextView? =
            view.findViewById<View>(R.id.txt_content_image_title) as TextView?
        var txtContentImageAuthor: TextView? =
            view.findViewById<View>(R.id.txt_content_image_author) as TextView?
        var imageContentImageThumbnail: ImageView? =
            view.findViewById<View>(R.id.image_content_image_thumbnail) as ImageView?
        var imageContentInsightsThumbnail: ImageView? =
            view.findViewById<View>(R.id.image_content_insights_thumbnail) as ImageView?
        var txtContentInsightsTitle: TextView? =
            view.findViewById<View>(R.id.txt_content_insights_title) as TextView?
        var txtContentInsightsName: TextView? =
            view.findViewById<View>(R.id.txt_content_insights_name) as TextView?
        var imageContentHistoryThumbnail: ImageView? =
            view.findViewById<View>(R.id.image_content_historical_thumbnail) as ImageView?
        var txtContentHistoryName: TextView? =
            view.findViewById<View>(R.id.txt_content_historical_name) as TextView?
        var txtContentHistoryCardTitle: TextView? =
            view.findViewById<View>(R.id.txt_card_content_historical_title) as TextView?

        var lyCardContentHistorical: LinearLayout? =
            view.findViewById<View>(R.id.ly_card_content_historical) as LinearLayout?

        fun bind(item: AbstractContent, clickListener: OnItemClickListener) {
            // Each bind replaces the listener, so a recycled holder reports the item it currently
            // shows rather than an earlier one.
            view.setOnClickListener {
                clickListener.onItemClicked(item)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(item: AbstractContent)
    }

    /**
     * viewType is not used, so every item class shares the same inflated template.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(template, parent, false)
        return ViewHolder(view)
    }


    /**
     * A null list is treated as empty, giving zero rows instead of an exception.
     */
    override fun getItemCount(): Int {
        var rsp: Int = 0
        if (items != null) {
            rsp = items!!.size
        }
        return rsp
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! throws if items is null, which a zero count normally prevents because
        // RecyclerView then binds no rows.
        val item: AbstractContent = items?.get(position)!!
        holder.bind(item, itemClickListener)
        when (type) {
            "HISTORICAL" -> {
                var item = items?.get(position)!!

                // Matching uses a substring of the fully qualified class name, and the first match
                // wins. For example, com.melvarix.scriptureplus.models.notes.Speaker contains
                // "notes.Speaker". An item that matches none of the names is not passed to any
                // element.
                if (item.javaClass.name.contains("notes.Speaker")) {
                    val speaker = item as Speaker
                    SpeakerElement(holder, speaker)
                } else if (item.javaClass.name.contains("notes.Audience")) {

                    val audience = item as Audience
                    AudienceElement(holder, audience)

                } else if (item.javaClass.name.contains("notes.Location")) {
                    val location = item as Location
                    LocationElement(holder, location)

                } else if (item.javaClass.name.contains("notes.TimeLine")) {
                    val timeline = item as TimeLine
                    TimeLineElement(holder, timeline)
                } else if (item.javaClass.name.contains("notes.GeoLocation")) {
                    val location = item as GeoLocation
                    GeoLocationElement(holder, location)
                }
            }
            "INSIGHTS" -> {
                var item = items?.get(position)!!
                // The checks follow the same substring rule as the HISTORICAL branch, so
                // "notes.QA" also matches any class whose name starts with QA under notes.
                if (item.javaClass.name.contains("notes.KnoWhy")) {
                    val knowhy = item as KnoWhy
                    KnoWhyElement(holder, knowhy)
                } else if (item.javaClass.name.contains("notes.Commentary")) {
                    val commentary = item as Commentary
                    CommentaryElement(holder, commentary)
                } else if (item.javaClass.name.contains("notes.Quote")) {
                    val quote = item as Quote
                    QuoteElement(holder, quote)
                } else if (item.javaClass.name.contains("notes.QA")) {
                    val qa = item as QA
                    QAElement(holder, qa)
                } else if (item.javaClass.name.contains("notes.PGPinsightPost")) {
                    val pgpinsight = item as PGPinsightPost
                    PGPinsightPostElement(holder, pgpinsight)
                }
            }
            "IMAGE" -> {
                // The cast is unchecked by class name, so a non-MediaImage item in an IMAGE list
                // throws ClassCastException here.
                val image = items?.get(position) as MediaImage
                ImageElement(holder, image)
            }
            "VIDEO" -> {
                // A VIDEO list must hold only VideoObj items, or this cast throws.
                val video = items?.get(position) as VideoObj
                VideoElement(holder, video)
            }
        }
    }


}
