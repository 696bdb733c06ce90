/*
 * Extends the book list in both directions as the user scrolls. On each scroll-state change it
 * reports the top visible chapter to the fragment. It appends the next chapter's elements at the
 * bottom, or prepends the previous chapter's elements at the top and restores the position. It
 * then asks the fragment to auto-select a verse in view. It reads and changes the fragment's
 * elements, linearLayout and adapter, which must all be set before scrolling starts.
 */
package com.melvarix.scriptureplus.fragments

import androidx.recyclerview.widget.RecyclerView

import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.OptionsService

class BookFragmentOnScrollListener(private val fragment: BookFragment) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        val totalItemCount = recyclerView.layoutManager?.itemCount
        // Scroll position as a percentage of the scrollable distance: an offset of 900 with range
        // 1900 and extent 1000 gives 90.
        val offSetLimit = ((recyclerView.computeVerticalScrollOffset() * 100f) /
                (recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()))

        if (fragment.elements?.size!! > 0) {
            try {
                // Any failure here, such as position -1 or a null chapter, is swallowed so the
                // loading logic below still runs.
                fragment.onScrollStateChanged(fragment.elements!![fragment.linearLayout!!.findFirstVisibleItemPosition()]?.chapter!!)
            } catch (e: Exception) {
                // ignore...
            }
        }

        // The next chapter loads only when the last item is visible and the scroll has reached 100
        // percent.
        if (totalItemCount == fragment.linearLayout!!.findLastVisibleItemPosition() + 1 && offSetLimit >= 100) {
            val lastChapter = fragment.elements?.get(fragment.linearLayout!!.findLastVisibleItemPosition())?.chapter
            val chapter = ChapterService.getNextChapter(lastChapter)
            if (chapter != null) {
                fragment.elements?.addAll(fragment.getElements(chapter)!!)
                fragment.adapter?.notifyDataSetChanged()
            }
        } else if ((fragment.linearLayout!!.findFirstCompletelyVisibleItemPosition() == 0 ||
                fragment.linearLayout!!.findFirstCompletelyVisibleItemPosition() == -1 &&
                fragment.linearLayout!!.findFirstVisibleItemPosition() == 0 && offSetLimit == 0f)) {

            // This branch runs when item 0 is fully visible, or when no item is fully visible but
            // item 0 is partly visible at offset 0, because && binds tighter than ||.
            val firstElementChapter = fragment.elements?.get(fragment.linearLayout!!.findFirstVisibleItemPosition())?.chapter
            val chapter = ChapterService.getPreviousChapter(firstElementChapter)

            if (chapter != null) {
                val list = fragment.getElements(chapter)

                // Inserting at index 0 shifts the existing items down by the list size, so the
                // scroll below moves the view back near what was on screen.
                fragment.elements?.addAll(0, list!!)
                fragment.adapter?.notifyDataSetChanged()

                val version = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)
                val s = version?.id

                // The target index depends on the selected version id. With a one-item list and
                // EARLIEST it is 1; otherwise EARLIEST uses the list size and other versions use
                // the list size plus 1. For example, a 20-item chapter scrolls to 20 or 21.
                if (list?.size == 1 && s == "EARLIEST") {
                    fragment.linearLayout?.scrollToPositionWithOffset(1, 0)
                } else if (s == "EARLIEST") {
                    fragment.linearLayout?.scrollToPositionWithOffset(list?.size!!, 0)
                } else {
                    fragment.linearLayout?.scrollToPositionWithOffset(list?.size?.plus(1)!!, 0)
                }
            }
        }

        // Auto-select a verse in the visible range; if none is selected, retry starting one item lower.
        if (!fragment.autoSelectedVerse(recyclerView,
                        fragment.linearLayout!!.findFirstVisibleItemPosition(),
                        fragment.linearLayout!!.findLastVisibleItemPosition())) {
            fragment.autoSelectedVerse(recyclerView,
                    fragment.linearLayout!!.findFirstVisibleItemPosition() + 1,
                    fragment.linearLayout!!.findLastVisibleItemPosition())
        }
    }
}
