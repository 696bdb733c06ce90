/*
 * Renders search results of several kinds into rows of one list layout for an Android list view.
 * getView inflates a row or reuses a recycled one, keeps its child views in a ViewHolder stored in
 * the view's tag, and then fills the row. It picks a branch first by the ListData.type string and
 * then by the runtime class name of the item's model, setting the title, snippet, occurrence count
 * and image. updateList only swaps the backing list that getCount and getItem read; it does not
 * call notifyDataSetChanged itself.
 */
package com.melvarix.scriptureplus.adapter.list

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.models.notes.Speaker
import com.melvarix.scriptureplus.models.notes.VideoObj
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.search.Verse

/**
 * The template layout defaults to the simple list row. If a layout lacks any of the looked-up ids,
 * findViewById leaves that holder field null, and the safe calls in getView skip it.
 */
class ListArraySearch(var context: Context, private var items: ArrayList<ListData>,private var template:Int = R.layout.template_listview_simple) :
    BaseAdapter() {

    /**
     * Looks up the seven child views once per inflated row, so recycled rows reuse these
     * references instead of searching the view tree again.
     */
    private class ViewHolder (vista: View){
        var name: TextView? = null
        var version: TextView? = null
        var occurrence: TextView? = null
        var textSnippet: TextView? = null
        var image: ImageView? = null
        var imageSelected: ImageView? = null
        var imageNonSelected: ImageView? = null

        init {
            name = vista.findViewById(R.id.name)
            version = vista.findViewById(R.id.version)
            occurrence = vista.findViewById(R.id.ocurrence)
            textSnippet = vista.findViewById(R.id.text_snippet)
            image = vista.findViewById(R.id.image)
            imageSelected = vista.findViewById(R.id.imageView_selected)
            imageNonSelected = vista.findViewById(R.id.imageView_non_selected)
        }
    }

    /**
     * Keeps the caller's list by reference, so later changes the caller makes to that list are
     * seen by getCount and getItem.
     */
    fun updateList(items: ArrayList<ListData>){
        this.items = items
    }

    override fun getCount(): Int{
        return items.size
    }

    /**
     * ArrayList indexing throws IndexOutOfBoundsException for a position outside 0 until
     * items.size.
     */
    override fun getItem(position: Int): ListData{
        return items[position]
    }

    /**
     * The id is just the position, so the same item gets a different id after updateList reorders
     * or replaces the list.
     */
    override fun getItemId(position: Int): Long{
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder:ViewHolder?
        val vista: View
        if (convertView == null) {
            // This runs only when a new row is inflated; recycled rows skip the theme call.
            val displayTheme = DisplayTheme(context)
            displayTheme.setThemeWithActionBar()

            val inflater = LayoutInflater.from(context)
            // Passing a null parent means the layout params declared on the template's root
            // element are not applied to the inflated row.
            vista = inflater.inflate(template, null)
            holder = ViewHolder(vista)
            vista.tag = holder
        } else {
            val vistaConverted = convertView.tag
            // When the tag is not a ViewHolder, holder stays null and every safe call below does
            // nothing, so the recycled row is returned unchanged.
            holder =  if (vistaConverted  is ListArraySearch.ViewHolder) vistaConverted else null
            vista = convertView
        }
        val item = getItem(position)

        // The label is the default title; the branches below may overwrite it with a field from
        // the model.
        holder?.name?.text = item.label
        if (item.type == "ngrams"){
            // Only this branch changes the visibility of the selection images.
            holder?.imageSelected?.visibility = View.GONE
            holder?.imageNonSelected?.visibility = View.GONE
        }else if (item.type == "search_verses") {
            // The cast throws ClassCastException if a search_verses item carries a model of
            // another class. A chapterName of "Alma 5" with verse_number 12 shows as "Alma 5:12".
            val verse = item.model as Verse
            holder?.name?.text = "${verse.chapterName}:${verse.verse_number}"
            holder?.version?.text = verse.version_id.toString()
            holder?.occurrence?.text = verse.number_of_occurrences.toString()
            holder?.textSnippet?.text =  verse.text.trim()
        }else if (item.type == "search_media"){
            // The match is a substring test on the fully qualified class name, and the first
            // matching branch wins. The !! throws if model is null, before any text is set.
            if (item.model!!::class.java.name.contains("MediaImage")) {
                val mediaImage = item.model as MediaImage
                holder?.name?.text = mediaImage.title
                holder?.textSnippet?.text = mediaImage.search_text
                holder?.occurrence?.text = mediaImage.number_of_occurrences.toString()

                try {
                    // Glide with the application context ties the request to the application
                    // lifecycle rather than the screen's. The image is decoded at 200 by 200
                    // pixels and center-cropped, with the placeholder shown until it loads. If
                    // holder or image is null, the !! throws inside the try, and the catch lets
                    // the row keep the text already set.
                    Glide.with(Application.instance.baseContext)
                        .load(mediaImage.getURL("s"))
                        .centerCrop()
                        .placeholder(R.drawable.image_loading)
                        .apply(RequestOptions().override(200, 200))
                        .into(holder?.image!!)
                }catch (e: Exception){
                    // Thumbnail loading failures are ignored
                }
            }else if (item.model!!::class.java.name.contains("VideoObj")){
                // This follows the same pattern as the MediaImage branch, but the thumbnail comes
                // from getYoutubeThumb.
                val youtubeVideo = item.model as VideoObj
                holder?.name?.text = youtubeVideo.title
                holder?.textSnippet?.text = youtubeVideo.search_text
                holder?.occurrence?.text = youtubeVideo.number_of_occurrences.toString()

                try {
                    Glide.with(Application.instance.baseContext)
                        .load(youtubeVideo.getYoutubeThumb())
                        .centerCrop()
                        .placeholder(R.drawable.image_loading)
                        .apply(RequestOptions().override(200, 200))
                        .into(holder?.image!!)
                }catch (e: Exception){
                    // Thumbnail loading failures are ignored
                }
            }

        }else if (item.type == "search_insights") {
            // Converts 30 dp to pixels for the current density; on a density of 2.0 it gives 60,
            // and toInt truncates any fraction. The width below is computed the same way, so the
            // icon is square.
            val imageHeight =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30F,
                    Application.instance.getResources().getDisplayMetrics()
                )
                    .toInt()
            val imageWidth =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30F,
                    Application.instance.getResources().getDisplayMetrics()
                )
                    .toInt()
            // These lines change the existing layout params object in place; if the image view has
            // no params yet, the safe calls skip the resize.
            holder?.image?.layoutParams?.height = imageHeight
            holder?.image?.layoutParams?.width = imageWidth
            // Each insight class gets its own icon drawable. A model that matches none of the four
            // names keeps only the label text set above.
            if (item.model!!::class.java.name.contains("Quote")) {
                val quote = item.model as Quote
                holder?.name?.text = quote.title
                holder?.textSnippet?.text = quote.search_text
                holder?.image?.setImageResource(R.drawable.btn_bottom_view_quote_rounded)
            }else if (item.model!!::class.java.name.contains("KnoWhy")) {
                val knoWhy = item.model as KnoWhy
                holder?.name?.text = knoWhy.title
                holder?.textSnippet?.text = knoWhy.search_text
                holder?.image?.setImageResource(R.drawable.btn_bottom_view_kw_rounded)
            }else if (item.model!!::class.java.name.contains("QA")) {
                val qa = item.model as QA
                // For a QA item the question text serves as the title.
                holder?.name?.text = qa.question
                holder?.textSnippet?.text = qa.search_text
                holder?.image?.setImageResource(R.drawable.btn_bottom_view_qa_rounded)
            }else if (item.model!!::class.java.name.contains("PGPinsightPost")) {
                val pgpInsightPost = item.model as PGPinsightPost
                holder?.name?.text = pgpInsightPost.title
                holder?.textSnippet?.text = pgpInsightPost.search_text
                holder?.image?.setImageResource(R.drawable.btn_bottom_view_btn_pgpinsightpost_rounded)
            }
        }else if (item.type == "search_historical_setting"){
            // This applies the same 30 dp square icon size as the insights branch.
            val imageHeight =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30F,
                    Application.instance.getResources().getDisplayMetrics()
                )
                    .toInt()
            val imageWidth =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30F,
                    Application.instance.getResources().getDisplayMetrics()
                )
                    .toInt()
            holder?.image?.layoutParams?.height = imageHeight
            holder?.image?.layoutParams?.width = imageWidth
            if (item.model!!::class.java.name.contains("GeoLocation")) {
                val historicalSetting = item.model as GeoLocation
                // Index 0 is read without a size check, so an empty mapTitleAndSubTitle throws
                // here.
                holder?.name?.text = historicalSetting.mapTitleAndSubTitle[0]
                holder?.textSnippet?.text = historicalSetting.search_text
                holder?.image?.setImageResource(R.drawable.btn_bottom_view_btn_historical_setting_rounded)
            }else if (item.model!!::class.java.name.contains("Speaker")) {
                val speaker = item.model as Speaker
                holder?.name?.text = speaker.name
                holder?.textSnippet?.text = speaker.search_text
                holder?.image?.setImageResource(R.drawable.btn_bottom_view_btn_speaker_rounded)
            }
        }else if (item.type == "search_reading_plan"){
            // Reading plans use the same 30 dp square icon.
            val imageHeight =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30F,
                    Application.instance.getResources().getDisplayMetrics()
                )
                    .toInt()
            val imageWidth =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30F,
                    Application.instance.getResources().getDisplayMetrics()
                )
                    .toInt()
            holder?.image?.layoutParams?.height = imageHeight
            holder?.image?.layoutParams?.width = imageWidth
            // A model whose class name lacks "Plan" leaves the row with only the label set above.
            if (item.model!!::class.java.name.contains("Plan")) {
                val plan = item.model as Plan
                holder?.name?.text = plan.title
                holder?.textSnippet?.text = plan.search_text
                holder?.image?.setImageResource(R.drawable.btn_bottom_view_rp_rounded)
            }
        }
        // The same view object is returned whether it was inflated here or recycled, with its
        // holder still in the tag.
        return vista
    }
}
