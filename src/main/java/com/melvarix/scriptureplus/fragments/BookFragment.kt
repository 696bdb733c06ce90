package com.melvarix.scriptureplus.fragments

import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvarix.scriptureplus.MainActivity
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomClickableSpan
import com.melvarix.scriptureplus.commons.CustomLayoutManager
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.SubBook
import com.melvarix.scriptureplus.models.textElements.Element
import com.melvarix.scriptureplus.models.textElements.ImageElement
import com.melvarix.scriptureplus.service.ChapterService

import kotlin.jvm.internal.Ref

/**
 * One page of the reading pager: the text elements of a chapter in a RecyclerView. Scrolling past
 * either end appends or prepends the neighbouring chapter (BookFragmentOnScrollListener), and
 * onScrollStateChanged reports the chapter at the top of the list.
 */
class BookFragment(var onScrollStateChanged: (Chapter?) -> Unit) : Fragment() {
    var linearLayout: LinearLayoutManager? = null
    var list: RecyclerView? = null
    var adapter: ElementsAdapter? = null
    var elements: ArrayList<Element?>? = ArrayList()
    var chapter: Chapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(inflater.context)
        // The custom manager lays out far beyond the viewport, so the rows of a whole chapter are
        // bound (and their verses measured) before they scroll into view.
        linearLayout = CustomLayoutManager(inflater.context)
        adapter = ElementsAdapter(elements!!)
        recyclerView.layoutManager = linearLayout
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(BookFragmentOnScrollListener(this))
        list = recyclerView
        return recyclerView
    }

    /**
     * Replaces the page's content with the given chapter. It may run before the view exists; the
     * list then shows the elements once it is created.
     */
    fun setElements(subBook: SubBook, chapter: Chapter) {
        this.chapter = chapter
        elements?.clear()
        elements?.addAll(getElements(chapter)!!)

        // The searched verse, if it is in this chapter, gives the row MainActivity scrolls to.
        if (MainActivity.searchVerseId != null) {
            elements?.forEachIndexed { i, element ->
                val text = element?.spannableStringBuilder ?: return@forEachIndexed
                if (text.getSpans(0, text.length, CustomClickableSpan::class.java).any { it.verseId == MainActivity.searchVerseId })
                    MainActivity.searchPosition = i
            }
        }
        adapter?.notifyDataSetChanged()
        linearLayout?.scrollToPosition(0)
    }

    /**
     * The chapter's text elements. The chapter's study content is fetched alongside, for the
     * study panel to read later.
     */
    fun getElements(chapter: Chapter): ArrayList<Element>? {
        ChapterService.getContents(chapter, BookFragmentNoOp1, BookFragmentNoOp2)
        return ChapterService.getTextElements(chapter)
    }

    /**
     * Selects the first verse whose first line is fully on screen among the rows first..last.
     * Returns false when none is found, true when it is found (also when it is already selected).
     */
    fun autoSelectedVerse(recyclerView: RecyclerView, first: Int, last: Int): Boolean {
        if (first < 0) return false
        val location = intArrayOf(0, 0)
        recyclerView.getLocationOnScreen(location)
        val current = Ref.ObjectRef<CustomClickableSpan>()
        for (i in first..last) {
            val holder = recyclerView.findViewHolderForAdapterPosition(i) as? ElementsAdapter.ViewHolder ?: continue
            val span = holder.measure().firstOrNull { (it.positions["top"] ?: -1) >= location[1] } ?: continue
            current.element = span
            break
        }
        val span = current.element ?: return false
        if (MainActivity.instance.selectedVerse?.id == span.verseId) return true
        MainActivity.clearMarker(BookFragmentAutoSelectedVerse(current))
        return true
    }

    /**
     * Hides the verse marker, the last one drawn and any in the rows from position on, then runs
     * callback.
     */
    fun clearMarker(position: Int, callback: () -> Unit) {
        AppRun.verseMarker?.visibility = View.GONE
        for (i in position..(linearLayout?.findLastVisibleItemPosition() ?: -1)) {
            (list?.findViewHolderForAdapterPosition(i) as? ElementsAdapter.ViewHolder)?.marker?.visibility = View.GONE
        }
        callback()
    }

    class ElementsAdapter(private val items: ArrayList<Element?>) : RecyclerView.Adapter<ElementsAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val marker: ImageView = view.findViewById(R.id.verse_marker)
            val text: TextView = view.findViewById(R.id.textView)
            val image: ImageView = view.findViewById(R.id.image)
            var element: Element? = null

            /**
             * Gives each verse span of the row its marker view, the height of its lines (top and
             * bottom on screen) and, through searchPosition, its top inside the text.
             */
            fun measure(): List<CustomClickableSpan> {
                val spanned = text.text as? Spanned ?: return listOf()
                val layout = text.layout ?: return listOf()
                val spans = spanned.getSpans(0, spanned.length, CustomClickableSpan::class.java).sortedBy { spanned.getSpanStart(it) }
                for (span in spans) {
                    val startLine = layout.getLineForOffset(spanned.getSpanStart(span))
                    val endLine = layout.getLineForOffset(spanned.getSpanEnd(span))
                    val rect = span.searchPosition(text)
                    span.imageViewR = marker
                    span.positions["top"] = rect.top
                    span.positions["bottom"] = rect.top + layout.getLineBottom(endLine) - layout.getLineTop(startLine)
                    if (span.verseId == MainActivity.searchVerseId) MainActivity.searchOffSet = -layout.getLineTop(startLine)
                }
                return spans
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.template_fragment_book, parent, false))
            // Makes the verse spans clickable; the text is then kept as a SpannableString, which
            // CustomClickableSpan.searchPosition expects.
            holder.text.movementMethod = LinkMovementMethod.getInstance()
            return holder
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val element = items[position]
            // A row keeps its marker only while it shows the same element.
            if (holder.element !== element) {
                holder.marker.setImageBitmap(null)
                holder.marker.visibility = View.GONE
            }
            holder.element = element

            val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, AppRun.pxFromDp(element?.marginTop ?: 0), 0, AppRun.pxFromDp(element?.marginBottom ?: 0))
            holder.itemView.layoutParams = params

            if (element is ImageElement) {
                holder.text.visibility = View.GONE
                holder.image.visibility = View.VISIBLE
                element.pRequestCreator?.into(holder.image)
                return
            }
            holder.image.visibility = View.GONE
            holder.text.visibility = View.VISIBLE
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(18f))
            holder.text.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                AppRun.calculateInterlineSize(8f), holder.text.resources.displayMetrics), 1f)
            holder.text.text = element?.spannableStringBuilder ?: element?.spannable ?: element?.text
            holder.text.post { holder.measure() }
        }
    }
}
