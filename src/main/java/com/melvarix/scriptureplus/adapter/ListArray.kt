/*
 * Adapts a list of ListData rows to an Android list view, filling one inflated row layout per item
 * according to the item's type string. getView reuses a recycled row when one is passed in and
 * keeps its child views in a ViewHolder stored as the view's tag. It then fills the label,
 * snippet, counts, image or selection markers, depending on whether the type is chapter, ngrams,
 * search_verses, search_media, search_insights or anything else. getCount and getItem read
 * whatever list is current, and that list can be swapped through updateList.
 */
package com.melvarix.scriptureplus.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.models.search.Verse
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * template is the layout resource inflated for every row; any holder field whose id is absent from
 * that layout stays null and is skipped.
 */
class ListArray(context: Context, items: ArrayList<ListData>, template: Int) : BaseAdapter() {
    var context: Context
    private var items: ArrayList<ListData>?
    private var template = R.layout.template_listview_search_verses
    /**
     * Only replaces the list reference and does not call notifyDataSetChanged, so the list view
     * shows the new rows only once the adapter is notified.
     */
    fun updateList(items: ArrayList<ListData>) {
        this.items = items
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        @SuppressLint("ViewHolder") var vista = convertView
        val holder: ViewHolder?
        if (vista == null) {
            DisplayTheme(context).setThemeWithActionBar()
            // The parent passed is null, so the template root's layout params are not resolved
            // against the list view.
            vista = LayoutInflater.from(context).inflate(template, null)
            holder = ViewHolder(vista)
            vista.tag = holder
        } else {
            // The as? cast gives null for a tag that is not a ViewHolder, and every write below
            // checks holder, so such a row is returned unfilled.
            holder = vista.tag as? ViewHolder
        }
        val item = getItem(position)
        if (holder != null) {
            // Every row gets its label first; the search_verses, search_media and search_insights
            // branches then overwrite the name with their own text.
            if (holder.name != null) holder.name!!.text = item.label
        }
        // Chapter rows show selection by swapping the background drawable and the text color
        // rather than the marker images.
        if (item.type == "chapter") {
            if (item.selected) {
                if (holder != null) {
                    if (holder.name != null) holder.name!!.setBackgroundResource(R.drawable.btn_chapter_pressed)
                }
                if (holder != null) {
                    if (holder.name != null) holder.name!!.setTextColor(Application.instance.resources.getColor(R.color.colorWhite))
                }
            } else {
                if (holder != null) {
                    if (holder.name != null) holder.name!!.setBackgroundResource(R.drawable.btn_chapter_base)
                }
                if (holder != null) {
                    // The unselected text color is looked up by the key ColorChapterText, while
                    // the selected state uses the fixed white resource.
                    if (holder.name != null) holder.name!!.setTextColor(AppRun.resolveResourceCustom("ColorChapterText"))
                }
            }
        } else if (item.type == "ngrams") {
            // ngrams rows hide both markers whatever their selected flag is.
            if (holder != null) {
                if (holder.imageSelected != null) holder.imageSelected!!.visibility = View.GONE
            }
            if (holder != null) {
                if (holder.imageNonSelected != null) holder.imageNonSelected!!.visibility = View.GONE
            }
        } else if (item.type == "search_verses") {
            // A search_verses row must carry a Verse model; any other model makes this cast throw
            // ClassCastException.
            val verse: Verse = item.model as Verse
            if (holder != null) {
                // Chapter name and verse number joined by a colon, e.g. chapterName "Mosiah 3"
                // with verse_number 12 gives "Mosiah 3:12".
                if (holder.name != null) holder.name!!.text = verse.chapterName.toString() + ":" + verse.verse_number
            }
            if (holder != null) {
                if (holder.version != null) holder.version!!.text = verse.version_id.toString()
            }
            if (holder != null) {
                if (holder.occurrence != null) holder.occurrence!!.text = verse.number_of_occurrences.toString()
            }
            if (holder != null) {
                if (holder.textSnippet != null) holder.textSnippet!!.text = (verse.text as CharSequence).trim().toString()
            }
        } else if (item.type == "search_media") {
            val image: MediaImage = item.model as MediaImage
            if (holder != null) {
                if (holder.name != null) holder.name!!.text = image.title
            }
            if (holder != null) {
                if (holder.textSnippet != null) holder.textSnippet!!.text = image.search_text
            }
            if (holder != null) {
                if (holder.occurrence != null) holder.occurrence!!.text = image.number_of_occurrences.toString()
            }
            try {
                // Requests the URL from getURL("s"), resized and centre-cropped to 200x200 px.
                // With no holder or image the target is null, which Picasso rejects with an
                // exception; the catch absorbs that and any other exception, and the empty
                // callbacks ignore load results.
                Picasso.get().load(image.getURL("s")).resize(200, 200).centerCrop().into(if (holder != null) holder.image else null, object : Callback {
                    override fun onSuccess() {}
                    override fun onError(e: Exception) {}
                })
            } catch (e: Exception) {
            }
        } else if (item.type == "search_insights") {
            // 30dp converted to pixels with the screen density, e.g. a density of 2.0 gives 60 px;
            // the same value is computed for both sides.
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, Application.instance.resources.displayMetrics).toInt()
            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, Application.instance.resources.displayMetrics).toInt()
            if (holder != null) {
                // The size is written into the image's existing layout params, and a view without
                // params keeps its layout size.
                if (holder.image != null) {
                    (holder.image!!.layoutParams?:null)?.height = height
                }
            }
            if (holder != null) {
                if (holder.image != null) {
                    (holder.image!!.layoutParams?:null)?.width = width
                }
            }
            // Insight kinds are told apart by the model's runtime class name, tested for Quote,
            // KnoWhy and QA in that order, so the first match wins. A model matching none keeps
            // only the label and the 30dp sizing, and a null model throws at the !!.
            if (item.model!!.javaClass.name.contains("Quote")) {
                val quote: Quote = item.model as Quote
                if (holder != null) {
                    if (holder.name != null) holder.name!!.text = quote.title
                }
                if (holder != null) {
                    if (holder.textSnippet != null) holder.textSnippet!!.text = quote.search_text
                }
                if (holder != null) {
                    if (holder.image != null) holder.image!!.setImageResource(R.drawable.btn_bottom_view_quote_rounded)
                }
            } else if (item.model!!.javaClass.name.contains("KnoWhy")) {
                val knowhy: KnoWhy = item.model as KnoWhy
                if (holder != null) {
                    if (holder.name != null) holder.name!!.text = knowhy.title
                }
                if (holder != null) {
                    if (holder.textSnippet != null) holder.textSnippet!!.text = knowhy.search_text
                }
                if (holder != null) {
                    if (holder.image != null) holder.image!!.setImageResource(R.drawable.btn_bottom_view_kw_rounded)
                }
            } else if (item.model!!.javaClass.name.contains("QA")) {
                val qa: QA = item.model as QA
                if (holder != null) {
                    if (holder.name != null) holder.name!!.text = qa.question
                }
                if (holder != null) {
                    if (holder.textSnippet != null) holder.textSnippet!!.text = qa.search_text
                }
                if (holder != null) {
                    if (holder.image != null) holder.image!!.setImageResource(R.drawable.btn_bottom_view_qa_rounded)
                }
            }
        } else {
            // Fallback for every other type: a selected row shows imageSelected and hides
            // imageNonSelected, and an unselected row does the reverse.
            if (item.selected) {
                if (holder != null) {
                    if (holder.imageSelected != null) holder.imageSelected!!.visibility = View.VISIBLE
                }
                if (holder != null) {
                    if (holder.imageNonSelected != null) holder.imageNonSelected!!.visibility = View.GONE
                }
            } else {
                if (holder != null) {
                    if (holder.imageSelected != null) holder.imageSelected!!.visibility = View.GONE
                }
                if (holder != null) {
                    if (holder.imageNonSelected != null) holder.imageNonSelected!!.visibility = View.VISIBLE
                }
            }
        }
        // Non-null on both paths, since vista is either the recycled view or the newly inflated
        // one.
        return vista!!
    }

    override fun getItem(position: Int): ListData {
        // Throws for a position outside 0 until size; items is only ever assigned non-null lists,
        // so the !! does not fail through the code here.
        return items?.get(position)!!
    }

    override fun getCount(): Int {
        return items?.size!!
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so ids do not stay with an item when the list changes.
        return position.toLong()
    }

    /**
     * Holds the child views of one row so that recycled rows avoid repeated lookups; every field
     * is nullable because one holder class serves several templates.
     */
    private class ViewHolder(vista: View) {
        var name: TextView?
        var version: TextView?
        var occurrence: TextView?
        var textSnippet: TextView?
        var image: ImageView?
        var imageSelected: ImageView?
        var imageNonSelected: ImageView?

        init {
            // Bindings go by id as they stand: imageSelected is the view with id
            // imageView_non_selected, and imageNonSelected is the one with id imageView.
            name = vista.findViewById<View>(R.id.multiply) as TextView?
            version =
                vista.findViewById<View>(R.id.useLogo) as TextView? // * Only Verse in search results
            occurrence = vista.findViewById<View>(R.id.numberOfCompletions) as TextView?
            textSnippet = vista.findViewById<View>(R.id.textView2) as TextView?
            image = vista.findViewById<View>(R.id.image) as ImageView?
            imageSelected = vista.findViewById<View>(R.id.imageView_non_selected) as ImageView?
            imageNonSelected = vista.findViewById<View>(R.id.imageView) as ImageView?
        }
    }

    /**
     * Runs after all property initializers, so template ends up as the constructor argument and
     * items as the given list.
     */
    init {
        this.context = context
        this.items = items
        this.template = template
    }
}
