/*
 * Robolectric tests of the history screen and its two tabs, bookmarks and recently read verses.
 * Tests read verses in Main with selectVerse, open history through Main's bookmark menu item, and
 * call rows to select a tab and wait until its list has one child for each adapter item. rowTexts
 * then flattens each row to its texts joined by " / ", so whole lists can be compared at once. Row
 * menus are driven by calling the latest popup menu's listener directly. The grouping test writes
 * history records into Realm itself instead of reading verses in Main.
 */
package com.melvarix.scriptureplus

import android.view.View
import android.widget.ListView

import com.google.android.material.tabs.TabLayout
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.fragments.history.Bookmarks
import com.melvarix.scriptureplus.fragments.history.Recent
import com.melvarix.scriptureplus.models.Bookmark
import com.melvarix.scriptureplus.service.BookmarkService

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

import java.util.Calendar
import java.util.Date

class HistoryTest : ReadingScreens() {

    /** Main's bookmark button opens the history screen. */
    private fun openHistory(main: MainActivity): HistoryActivity {
        shadowOf(main).clickMenuItem(R.id.bookmark)
        return follow(main, HistoryActivity::class.java)
    }

    /** The list of the tab (0 bookmarks, 1 history), once its rows are laid out. */
    private fun rows(history: HistoryActivity, tab: Int): ListView {
        history.findViewById<TabLayout>(R.id.tab_layout).getTabAt(tab)!!.select()
        var list: ListView? = null
        waitUntil {
            // The page is looked up by fragment type on each retry, because it may not exist yet
            // right after the tab is selected.
            val page = history.supportFragmentManager.fragments.firstOrNull { if (tab == 0) it is Bookmarks else it is Recent }
            list = page?.view?.findViewById(R.id.actionList)
            // Waiting until the child count equals the adapter count means every row is bound
            // before its texts are read.
            list != null && list!!.childCount == list!!.adapter.count
        }
        return list!!
    }

    private fun rowTexts(list: ListView) = (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" / ") }

    @Test
    fun historyLeadsBackToAPassage() {
        val main = openReading()
        idle(2100)
        selectVerse(main, 3003)
        selectVerse(main, 3006)
        val history = openHistory(main)
        val list = rows(history, 1)
        // The later selection comes first, and both sit under a single TODAY header row.
        assertEquals(listOf("TODAY", "Gamma 2:3 / Sample Book of Records, BMC", "Gamma 1:3 / Sample Book of Records, BMC"), rowTexts(list))

        // Position 2 is the older entry, since position 0 is the day header; tapping it must
        // reopen Main at that passage and set the searched verse id.
        shadowOf(list).performItemClick(2)
        val back = follow(history, MainActivity::class.java)
        assertEquals("Gamma 1", header(back))
        assertEquals(3003, MainActivity.searchVerseId)
    }

    @Test
    fun bookmarksTheLastVerseReadMovesAndDeletesIt() {
        val main = openReading()
        idle(2100)
        selectVerse(main, 3002)
        var history = openHistory(main)
        rows(history, 0)
        history.findViewById<View>(R.id.addBookmark).performClick()
        // Adding a bookmark starts a fresh history screen, so the test follows the new instance
        // rather than reading the old one's list.
        history = follow(history, HistoryActivity::class.java)
        // The first row is the version heading and the second the bookmark; unlike history rows,
        // the bookmark row has no version suffix.
        assertEquals(listOf("SAMPLE STANDARD TEXT (BMC)", "Gamma 1:2 / Sample Book of Records"), rowTexts(rows(history, 0)))

        // move it to the verse read since
        selectVerse(main, 3005)
        // Update moves the bookmark to the verse read most recently, here the one just selected.
        rowMenu(rows(history, 0), R.id.update)
        history = follow(history, HistoryActivity::class.java)
        assertEquals("Gamma 2:2 / Sample Book of Records", rowTexts(rows(history, 0))[1])

        rowMenu(rows(history, 0), R.id.delete)
        history = follow(history, HistoryActivity::class.java)
        // After the delete the adapter is empty, so the version heading row is gone as well.
        assertEquals(0, rows(history, 0).adapter.count)
    }

    private fun rowMenu(list: ListView, item: Int) {
        // Child 1 is the first bookmark row, because child 0 is the version heading.
        list.getChildAt(1).findViewById<View>(R.id.imageMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calling the listener directly runs the handler a tap in the popup would run, without the
        // popup being laid out.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    @Test
    fun historyIsGroupedByDayNewestFirst() {
        // day keeps the current minutes and seconds and moves only the date and hour, so day(1, 9)
        // and day(1, 10) stay one hour apart.
        fun day(daysAgo: Int, hour: Int) = Calendar.getInstance().apply {
            add(Calendar.DATE, -daysAgo)
            set(Calendar.HOUR_OF_DAY, hour)
        }.time
        fun read(date: Date, subBook: String, chapter: Int, verse: Int) =
            Realm.getDefaultInstance().executeTransaction {
                val b = it.createObject(Bookmark::class.java)
                b.type = BookmarkService.TYPE_HISTORY
                b.subBookName = subBook
                b.chapterNumber = chapter
                b.verseNumber = verse
                b.bookName = "Sample Book of Records"
                b.versionId = "BMC"
                b.date = date
            }
        // The records are written out of date order, so the expected list proves the screen sorts
        // by date rather than by insertion.
        read(day(5, 12), "Alpha", 1, 1)
        read(day(1, 9), "Delta", 2, 3)
        read(Calendar.getInstance().time, "Gamma", 1, 2)
        read(day(1, 10), "Beta", 1, 2)
        // The header for older days is whatever AppRun.formatStringDate produces, uppercased like
        // TODAY and YESTERDAY, so the test derives it instead of fixing a string.
        val earlier = AppRun.formatStringDate(day(5, 12))!!.uppercase()

        // The screen is built directly with Robolectric, with no verse read in Main first.
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals(
            listOf("TODAY", "Gamma 1:2", "YESTERDAY", "Beta 1:2", "Delta 2:3", earlier, "Alpha 1:1"),
            rowTexts(rows(history, 1)).map { it.substringBefore(" / ") })
    }
}
