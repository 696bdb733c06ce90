/*
 * Adapts a list of study-panel notes into RecyclerView rows, inflating the same layout resource
 * for every row and passing each holder and item to an Element class chosen by content kind. The
 * type string picks a family of content. Within the INSIGHTS and HISTORICAL families, the item's
 * runtime class name picks the Element. ViewHolder looks up the template's views once when it is
 * created, and each bind wires the row's click to the listener given at construction. Every
 * adapter instance shares one lazily built HTTP client held in the companion object.
 */
package com.melvarix.scriptureplus.study_panel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.models.notes.AbstractContent
import com.melvarix.scriptureplus.models.notes.Audience
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.models.notes.Evidence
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
import com.melvarix.scriptureplus.study_panel.bottom_content.AudienceElement
import com.melvarix.scriptureplus.study_panel.bottom_content.CommentaryElement
import com.melvarix.scriptureplus.study_panel.bottom_content.EvidenceElement
import com.melvarix.scriptureplus.study_panel.bottom_content.GeoLocationElement
import com.melvarix.scriptureplus.study_panel.bottom_content.ImageElement
import com.melvarix.scriptureplus.study_panel.bottom_content.KnoWhyElement
import com.melvarix.scriptureplus.study_panel.bottom_content.LocationElement
import com.melvarix.scriptureplus.study_panel.bottom_content.PGPinsightPostElement
import com.melvarix.scriptureplus.study_panel.bottom_content.QAElement
import com.melvarix.scriptureplus.study_panel.bottom_content.QuoteElement
import com.melvarix.scriptureplus.study_panel.bottom_content.SpeakerElement
import com.melvarix.scriptureplus.study_panel.bottom_content.TimeLineElement
import com.melvarix.scriptureplus.study_panel.bottom_content.VideoElement
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

// This serves as the Adapter for the RecyclerViews that display the Lists of Content in the Study Panel. We
//   specifically make it flexible, so that it can support being reused for the multiple types of content that
//   need to be displayed.
class BottomContentRecyclerView(
    var context: Context,
    private var template: Int,
    var items: ArrayList<AbstractContent>?,
    type: String,
    private val itemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<BottomContentRecyclerView.ViewHolder>() {

    /**
     * Called with the item whose row was tapped. The item is captured when the row is bound, so it
     * is the one from that holder's latest bind.
     */
    interface OnItemClickListener {
        fun onItemClicked(item: AbstractContent)
    }

    /**
     * Selects the branch in onBindViewHolder. A null value, or any string other than IMAGE, VIDEO,
     * INSIGHTS or HISTORICAL, leaves rows with only a click listener and no Element.
     */
    var type: String? = type

    /**
     * All adapters share one client with 30-second connect, write and read timeouts. It also
     * sets up a disk cache of 25 * 1024 * 1024 = 26,214,400 bytes in the app's cache directory.
     */
    var client: OkHttpClient? = sharedClient(context)

    private companion object {
        private var shared: OkHttpClient? = null

        // Synchronized so that concurrent first calls cannot each build a client. The cache
        // directory comes from the first caller's context; once shared is set, later contexts are
        // not read.
        @Synchronized
        private fun sharedClient(context: Context): OkHttpClient =
            shared ?: OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(Cache(context.applicationContext.cacheDir, (25 * 1024 * 1024).toLong()))
                .build()
                .also { shared = it }
    }

    // Allows the list of items to be swapped out.
    fun reloadItems(newList: ArrayList<AbstractContent>){
        // Only the reference changes. getItemCount and onBindViewHolder read the new list the next
        // time they are called.
        items = newList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params. viewType is unused, so every row inflates the single
        // template resource.
        val view =
            LayoutInflater.from(context).inflate(
                template,
                parent,
                false
            )
        return ViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so onBindViewHolder is not called while items is null.
        return items?.size ?: 0
    }

    // This serves as the ViewHolder. Used to easily bind the view, and allow the view to be clickable.
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v
        // Each of these looks up one of the views of the inflated template; a view is null when the
        //   template doesn't contain it.
        var txtContentVideoTitle = view.findViewById<TextView>(R.id.txt_content_video_title)
        var imageContentVideoThumbnail =
            view.findViewById<ImageView>(R.id.image_content_video_thumbnail)
        var txtContentVideoAuthor = view.findViewById<TextView>(R.id.txt_content_video_author)
        var txtContentImageTitle = view.findViewById<TextView>(R.id.txt_content_image_title)
        var txtContentImageAuthor = view.findViewById<TextView>(R.id.txt_content_image_author)
        var imageContentImageThumbnail =
            view.findViewById<ImageView>(R.id.image_content_image_thumbnail)
        var imageContentInsightsThumbnail =
            view.findViewById<ImageView>(R.id.image_content_insights_thumbnail)
        var txtContentInsightsTitle = view.findViewById<TextView>(R.id.txt_content_insights_title)
        var txtContentInsightsName = view.findViewById<TextView>(R.id.txt_content_insights_name)
        var imageContentHistoryThumbnail =
            view.findViewById<ImageView>(R.id.image_content_historical_thumbnail)
        var txtContentHistoryName = view.findViewById<TextView>(R.id.txt_content_historical_name)
        var txtContentHistoryCardTitle =
            view.findViewById<TextView>(R.id.txt_card_content_historical_title)
        var lyCardContentHistorical =
            view.findViewById<LinearLayout>(R.id.ly_card_content_historical)

        fun bind(item: AbstractContent, clickListener: OnItemClickListener) {
            // Setting the listener on every bind replaces the one left from the view's previous
            // item, so a recycled row reports its current item.
            view.setOnClickListener { clickListener.onItemClicked(item) }
        }
    }

    // Binds the click listener, then fills the template through the Element class that matches the
    //   content type and the class of the item.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items?.get(position)
        // The non-null assertion relies on getItemCount returning zero whenever items is null.
        holder.bind(item!!, itemClickListener)
        // Each Element is constructed with the holder and item, and the instance is then dropped.
        // For IMAGE every item must be a MediaImage, and for VIDEO a VideoObj; otherwise the cast
        // throws ClassCastException.
        when (type) {
            "IMAGE" ->
                ImageElement(
                    holder,
                    items?.get(position) as MediaImage
                )
            "VIDEO" -> VideoElement(holder, items?.get(position) as VideoObj)
            "INSIGHTS" -> {
                // Matches substrings of the fully qualified class name, tested top to bottom. For
                // example, an item of class com.melvarix.scriptureplus.models.notes.Quote fails
                // the KnoWhy and Commentary tests and reaches QuoteElement. Neither notes.Quote
                // nor notes.QA contains the other, so their order does not change the result. An
                // item that matches no branch gets no Element, only the click listener.
                if (items?.get(position)!!.javaClass.name.contains("notes.KnoWhy")) KnoWhyElement(
                    holder,
                    items?.get(position) as KnoWhy
                )
                else if (items?.get(position)!!.javaClass.name.contains("notes.Commentary")) CommentaryElement(
                    holder, items?.get(position) as Commentary
                )
                else if (items?.get(position)!!.javaClass.name.contains("notes.Quote")) QuoteElement(
                    holder, items?.get(position) as Quote
                )
                else if (items?.get(position)!!.javaClass.name.contains("notes.QA")) QAElement(
                    holder, items?.get(position) as QA
                )
                else if (items?.get(position)!!.javaClass.name.contains("notes.PGPinsightPost")) PGPinsightPostElement(
                    holder, items?.get(position) as PGPinsightPost
                )
                else if (items?.get(position)!!.javaClass.name.contains("notes.Evidence")) EvidenceElement(
                    holder, items?.get(position) as Evidence
                )
            }
            "HISTORICAL" -> {
                // Same substring matching as INSIGHTS. The name of a GeoLocation ends in
                // notes.GeoLocation, which does not contain notes.Location, so it passes the
                // LocationElement test and reaches GeoLocationElement.
                if (items?.get(position)!!.javaClass.name.contains("notes.Speaker")) SpeakerElement(
                    holder, items?.get(position) as Speaker
                )
                else if (items?.get(position)!!.javaClass.name.contains("notes.Audience")) AudienceElement(
                    holder,
                    items?.get(position) as Audience
                )
                else if (items?.get(position)!!.javaClass.name.contains("notes.Location")) LocationElement(
                    holder,
                    items?.get(position) as Location
                )
                else if (items?.get(position)!!.javaClass.name.contains("notes.TimeLine")) TimeLineElement(
                    holder,
                    items?.get(position) as TimeLine
                )
                else if (items?.get(position)!!.javaClass.name.contains("notes.GeoLocation")) GeoLocationElement(
                    holder,
                    items?.get(position) as GeoLocation
                )

            }
        }
    }
}
