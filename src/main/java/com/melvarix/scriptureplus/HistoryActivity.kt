/*
 * Builds a two-tab screen of saved bookmarks and reading history from BookmarkService. History
 * entries are grouped by the day key that AppRun.formatStringDateToOrder gives their date, and the
 * days are sorted newest first; bookmarks are grouped by version. Each group is flattened into one
 * list behind a header Bookmark of type 99999 that holds only its label. The two lists feed the
 * Bookmarks and Recent fragments in a TabPager kept in step with the TabLayout. Choosing an entry
 * turns its reference into a local URL and passes it to finish(Intent), which closes this screen
 * and opens that URL.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.melvarix.scriptureplus.adapter.TabPager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.fragments.history.Bookmarks
import com.melvarix.scriptureplus.fragments.history.Recent
import com.melvarix.scriptureplus.models.Bookmark
import com.melvarix.scriptureplus.service.BookmarkService

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.comparisons.reverseOrder

class HistoryActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passes null rather than savedInstanceState, so the base class gets no saved state to
        // restore.
        super.onCreate(null)

        setContentView(R.layout.activity_history)

        actionBarTitle.text = resources.getString(R.string.bookmarks)

        // Both lists are dereferenced with !! below, so a null list throws here instead of showing
        // an empty screen.
        val historyItems = BookmarkService.history
        val bookmarkItems = BookmarkService.bookmark
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.bookmarks)))
        tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.history)))
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL


        val bookmarks: ArrayList<Bookmark> = arrayListOf()
        val history: ArrayList<Bookmark> = arrayListOf()

        val groupHistoryBookmarks: HashMap<String, ArrayList<Bookmark>> = HashMap()
        val groupByBook: HashMap<String, ArrayList<Bookmark>> = HashMap()

        //---

        for (i in 0 until historyItems!!.size) {

            val l = historyItems[i]!!

            // group by day
            if (groupHistoryBookmarks[AppRun.formatStringDateToOrder(l.date)!!].isNullOrEmpty()) {
                // The header loop parses these keys with the pattern yyyy-MM-dd, so any key in
                // another form makes that parse fail.
                groupHistoryBookmarks[AppRun.formatStringDateToOrder(l.date)!!] = arrayListOf()
            }

            groupHistoryBookmarks[AppRun.formatStringDateToOrder(l.date)!!]?.add(l)
        }

        // With yyyy-MM-dd keys, text order matches date order, so reverse order puts a later day's
        // key before an earlier day's.
        val group = groupHistoryBookmarks.toSortedMap(reverseOrder())

        //---

        for (i in 0 until bookmarkItems!!.size) {

            val b = bookmarkItems[i]!!

            // group by version
            if (groupByBook[b.versionName + " (" + b.versionId + ")"].isNullOrEmpty()) {
                // A bookmark with versionName "X" and versionId 3 goes under the key "X (3)";
                // HashMap gives these version groups no defined order.
                groupByBook[b.versionName + " (" + b.versionId + ")"] = arrayListOf()
            }

            groupByBook[b.versionName + " (" + b.versionId + ")"]?.add(b)
        }

        //---

        for (key in group.keys) {

            val c = Calendar.getInstance()
            // Moves the calendar back one day to build yesterday's key for the comparison below.
            c.add(Calendar.DATE, -1)

            val bookmarkTitle = Bookmark()
            // Type 99999 marks a group header rather than a real bookmark; its only content is the
            // label in subBookName.
            bookmarkTitle.type = 99999

            if(key == (AppRun.formatStringDateToOrder(Date()))){
                bookmarkTitle.subBookName = resources.getString(R.string.today)
            }
            else if (key == (AppRun.formatStringDateToOrder(c.time))){
                bookmarkTitle.subBookName = resources.getString(R.string.yesterday)
            }
            else {
                // A key that is neither today nor yesterday is parsed back in the default locale
                // and reformatted for display.
                val s: Date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(key)!!
                bookmarkTitle.subBookName = AppRun.formatStringDate(s).toString()
            }

            history.add(bookmarkTitle)

            // Within a day, entries keep the order they had in the service's history list.
            for (i in 0 until group[key]!!.size) {
                val book = group[key]?.get(i)
                history.add(book!!)
            }
        }


        //--

        for (key in groupByBook.keys) {

            val b = Bookmark()
            b.type = 99999
            b.subBookName = key
            bookmarks.add(b)

            for (i in 0 until groupByBook[key]!!.size) {
                val bookmark = groupByBook[key]?.get(i)
                bookmarks.add(bookmark!!)
            }
        }

        //---

        val fragmentBookmarks = Bookmarks(this, bookmarks, { goTo(it) }, {

            //Bookmark Create
            BookmarkService.createMarker {
                //Reload Page
                finish(null)

                // finish(null) has already started MainActivity, so starting this intent again
                // puts a fresh history screen on top of it; the zero transitions remove the
                // animations.
                overridePendingTransition(0, 0)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        },
            { bookmark: Bookmark ->

                //Bookmark Update
                BookmarkService.updateMarker(bookmark){
                    //Reload Page
                    finish(null)

                    // Same reload sequence as after creating a marker, so the list reflects the
                    // update.
                    overridePendingTransition(0, 0)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
                         },
            { bookmark: Bookmark ->

                //Bookmark Delete
                BookmarkService.deleteMarker(bookmark) {
                    //Reload Page
                    finish(null)

                    // Same reload sequence again, so the deleted bookmark disappears from the
                    // rebuilt list.
                    overridePendingTransition(0, 0)
                    startActivity(intent)
                    overridePendingTransition(0, 0)

                }

            }
        )

        val fragmentHistory = Recent(this, history) {
            goTo(it)
        }

        val tabsContainer = findViewById<ViewPager>(R.id.pager)
        // tabCount is 2 here, and fragments are added in tab order, so page 0 is bookmarks and
        // page 1 is history.
        val adapter = TabPager(supportFragmentManager, tabLayout.tabCount)
        adapter.addTab(fragmentBookmarks)
        adapter.addTab(fragmentHistory)
        tabsContainer.adapter = adapter
        // Swiping a page moves the tab indicator, and the listener below moves the page when a tab
        // is tapped.
        tabsContainer.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabsContainer.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    fun goTo(bookmark: Bookmark) {

        // A bookmark with subBookName "John", chapter 3 and verse 16 gives the reference "John
        // 3:16".
        val reference = bookmark.subBookName + " " + bookmark.chapterNumber + ":" + bookmark.verseNumber
        val url: String? = AppRun.createLocalUrlFromReference(reference)

        // A null or empty URL leaves the screen open and does nothing.
        if (!url.isNullOrEmpty()) {
            //Intent
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            finish(intent)
        }
    }

    override fun onResume() {
        super.onResume()

        //FIREBASE
        FirebaseEvent.currentScreen(this, "History View", "HistoryView", null)
    }

    /**
     * Closes this screen, then starts either MainActivity or the given intent, with a slide-up
     * transition in both cases.
     */
    fun finish(intentMain: Intent?) {
        super.finish()

        if (intentMain == null)
            startActivity(Intent(this, MainActivity::class.java))
        else startActivity(intentMain)

        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        // Up navigation goes back and also reopens MainActivity through finish(null).
        finish(null)

        return false
    }
}
