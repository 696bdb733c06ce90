/*
 * Reports the chapter of the first visible element on each scroll-state change and grows the
 * fragment's element list at either end. At the bottom it appends the next chapter; at the top it
 * prepends the previous chapter and scrolls to keep the view in place. It then asks the fragment
 * to auto-select a verse in the visible range. All state is in the fragment, whose elements and
 * linearLayout must be non-null or the !! checks throw.
 */
package com.melvarix.scriptureplus.adapter

import androidx.recyclerview.widget.RecyclerView

import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.textElements.Element
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.OptionsService
import com.melvarix.scriptureplus.fragments.BookFragment

class BookScrollListener(val fragment: BookFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        // This is the layout manager; its item count is null when none is attached, which skips
        // the append branch.
        val adapter = recyclerView.layoutManager
        val totalItemCount: Int? = adapter?.itemCount
        val currentScrollY = recyclerView.computeVerticalScrollOffset()

        val viewRange = recyclerView.computeVerticalScrollExtent()
        val scrollRange = recyclerView.computeVerticalScrollRange()
        // Percent of scrollable distance passed, e.g. range 3000, extent 1000, offset 2000 gives
        // 100; content that fits on screen counts as 100.
        val percentage = if (scrollRange > viewRange) (100.0f * currentScrollY / (scrollRange - viewRange)) else 100f

        // call the callback function.
        if (fragment.elements?.size!! > 0) {
            val firstElement: Element? =
                fragment.elements?.get(fragment.linearLayout!!.findFirstVisibleItemPosition())
            fragment.onScrollStateChanged.invoke(firstElement?.chapter!!)
        }

        // Turns the last visible position into a count so it can match itemCount, e.g. position 19
        // of 20 items gives 20.
        val lastVisibleIndex: Int = fragment.linearLayout!!.findLastVisibleItemPosition() + 1

        if (totalItemCount != null && totalItemCount == lastVisibleIndex && percentage >= 100f) {
            val nextChapter: com.melvarix.scriptureplus.models.Chapter? =
                ChapterService.getNextChapter(
                    if (fragment.elements != null) fragment.elements!!.get(
                        fragment.linearLayout!!.findLastVisibleItemPosition()
                    )?.chapter
                    else null
                )
            if (null != nextChapter) {
                if (fragment.elements != null) {
                    // Appending at the end leaves earlier positions unchanged, so no scroll
                    // correction is needed here.
                    val elementsNext = fragment.getElements(nextChapter)!!
                    elementsNext.let { fragment!!.elements!!.addAll(it) }
                }
                fragment.adapter?.notifyDataSetChanged()
            }
        } else if ((fragment.linearLayout!!.findFirstCompletelyVisibleItemPosition() == 0)
            || (fragment.linearLayout!!.findFirstCompletelyVisibleItemPosition() == -1 &&
                    fragment.linearLayout!!.findFirstVisibleItemPosition() == 0 && percentage == 0f)
        ) {
            val previousChapter: Chapter? = ChapterService.getPreviousChapter(
                if (fragment.elements != null) fragment.elements!!.get(
                    fragment.linearLayout!!.findFirstVisibleItemPosition()
                )?.chapter else null
            )
            if (previousChapter != null) {
                val previousElements = fragment.getElements(previousChapter)
                // Inserting at 0 shifts every old position by the inserted count, which the scroll
                // below makes up for.
                fragment.elements?.addAll(0, previousElements!!)
                fragment.adapter?.notifyDataSetChanged()
                val bookVersionId: String? = AppStatusService.getSelectedVersion(
                    AppStatusService.selectedBook!!,
                    OptionsService.language
                )?.id
                // For the EARLIEST version the list scrolls to position size, and otherwise to
                // size+1. A single prepended element goes to position 1. For example, 12 prepended
                // elements scroll to 12 or 13.
                if (previousElements != null && previousElements.size == 1 && bookVersionId == "EARLIEST") fragment!!.linearLayout?.scrollToPositionWithOffset(
                    1,
                    0
                ) //As we don't have scroll on First element we will scroll to the second element with offeset +0.
                else if (bookVersionId == "EARLIEST") fragment!!.linearLayout?.scrollToPositionWithOffset(
                    previousElements!!.size,
                    0
                )
                else fragment!!.linearLayout?.scrollToPositionWithOffset(
                    previousElements!!.size + 1,
                    0
                )
            }
        }

        // auto-select a verse among the visible items, retrying from the next item if none was selected
        if (!fragment!!.autoSelectedVerse(
                recyclerView,
                fragment.linearLayout!!.findFirstVisibleItemPosition(),
                fragment.linearLayout!!.findLastVisibleItemPosition()
            )
        ) fragment!!.autoSelectedVerse(
            recyclerView,
            fragment.linearLayout!!.findFirstVisibleItemPosition() + 1,
            fragment.linearLayout!!.findLastVisibleItemPosition()
        )
    }
}
