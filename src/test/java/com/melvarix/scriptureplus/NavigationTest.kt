/*
 * Robolectric tests of the navigation screen opened from Main's header: choosing a volume, book,
 * chapter and, with a setting on, a verse through its tabs, and choosing, downloading and deleting
 * versions on the version screen. The generic tap finds the tab's fragment by type, waits until a
 * row with the wanted text is laid out and clicks it through the list's shadow. rowMenu drives a
 * row's popup menu by calling its listener directly. Reading in a volume or version whose verses
 * are not stored yet goes from Main to the splash screen and back to Main, and the tests follow
 * each of those steps.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.fragments.navigation.Book
import com.melvarix.scriptureplus.fragments.navigation.Chapter
import com.melvarix.scriptureplus.fragments.navigation.Verse
import com.melvarix.scriptureplus.fragments.navigation.Volume
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.BooksService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

class NavigationTest : ReadingScreens() {

    /** Main's header button opens the navigation screen. */
    private fun openNavigation(main: MainActivity): NavigationActivity {
        idle(300)
        main.findViewById<View>(R.id.btn_volume).performClick()
        return follow(main, NavigationActivity::class.java)
    }

    private fun selectTab(nav: NavigationActivity, position: Int) {
        nav.findViewById<TabLayout>(R.id.tab_layout).getTabAt(position)!!.select()
    }

    /** Taps the row with that text in the list of the navigation tab of type [T]. */
    private inline fun <reified T : Fragment> tap(nav: NavigationActivity, text: String) {
        var list: AbsListView? = null
        waitUntil {
            // The fragment's root view is the list itself, so it is cast directly; a fragment not
            // created yet gives null and the wait goes on.
            list = nav.supportFragmentManager.fragments.firstOrNull { it is T }?.view as AbsListView?
            list?.let { l -> (0 until l.childCount).any { texts(l.getChildAt(it)).contains(text) } } == true
        }
        tap(list!!, text)
    }

    /** The version screen, from the navigation screen's version button. */
    private fun openVersions(nav: NavigationActivity): NavigationVersionActivity {
        lateinit var option: TextView
        // The version button is looked up in the whole window rather than the activity content,
        // and kept once it exists.
        waitUntil { nav.window.decorView.findViewById<TextView>(R.id.option)?.also { option = it } != null }
        option.performClick()
        return follow(nav, NavigationVersionActivity::class.java)
    }

    @Test
    fun choosesVolumeBookAndChapter() {
        val nav = openNavigation(openReading())
        selectTab(nav, 0)
        tap<Volume>(nav, "Sample Old Writings")
        tap<Book>(nav, "Beta")
        idle(300)
        // After a book is chosen the screen moves itself on to tab 2, the chapter tab.
        assertEquals(2, nav.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
        tap<Chapter>(nav, "2")
        // that volume's verses are not on the device yet: Main bounces to the splash, which loads them
        val first = follow(nav, MainActivity::class.java)
        val splash = follow(first, SplashMainActivity::class.java)
        val main = follow(splash, MainActivity::class.java)
        assertEquals("Beta 2", header(main))
        assertTrue(texts(currentPage(main)).joinToString().contains("After many days the records were found by a shepherd."))
    }

    @Test
    fun withTheSettingOnAVerseCanBeChosen() {
        AppRun.setPreferenceBoolean("enable_navigation_until_verse", true)
        val nav = openNavigation(openReading())
        // With the setting on, the screen shows four tabs instead of three, the last being the
        // verse tab.
        assertEquals(4, nav.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        selectTab(nav, 2)
        tap<Chapter>(nav, "2")
        idle(300)
        // Choosing a chapter moves on to tab 3, the verse tab.
        assertEquals(3, nav.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
        tap<Verse>(nav, "3")
        // Main (single task) is asked for twice: back from this screen, then the verse's link
        val started = generateSequence { shadowOf(nav).nextStartedActivity }.toList()
        val back = started.single { it.component?.className == MainActivity::class.java.name }
        val link = started.single { it.action == Intent.ACTION_VIEW }
        assertEquals("app://www.app.example/library/samplebook/gamma/2.3", link.dataString)
        // Main is built from the back intent and then receives the link as a new intent, as a
        // single-task activity would.
        val main = Robolectric.buildActivity(MainActivity::class.java, back).setup()
        main.newIntent(link)
        // The verse in the link must become the searched verse.
        assertEquals(3006, MainActivity.searchVerseId)
        assertEquals("Gamma 2", header(main.get()))
    }

    @Test
    fun choosingAVersionNotYetLoadedLoadsItAndReadsInIt() {
        val versions = openVersions(openNavigation(openReading()))
        assertTrue(texts(versions).containsAll(listOf("Sample Standard Text (BMC)", "Texto Estándar de Muestra (BMC ES)")))
        // Versions in Spanish sit in their own list, actionListES.
        tap(versions.findViewById(R.id.actionListES), "Texto Estándar de Muestra (BMC ES)")
        val first = follow(versions, MainActivity::class.java)
        val main = follow(follow(first, SplashMainActivity::class.java), MainActivity::class.java)
        assertEquals("Gama 1", header(main))
        assertTrue(texts(currentPage(main)).joinToString().contains("Yo, Corvan, escribo esta historia"))
    }

    @Test
    fun aVersionIsDownloadedAndDeletedFromItsRowMenu() {
        val versions = openVersions(openNavigation(openReading()))
        // The version object is polled below, so the download and delete show up as changes to its
        // fields.
        val spanish = AppStatusService.selectedBook!!.versions.first { it.id == "BMC_ES" }
        assertFalse(spanish.verses_loaded)

        rowMenu(versions, R.id.actionListES, R.id.download)
        waitUntil { spanish.verses_loaded }
        // A verse belongs to the chapter when its id is at least start_verse_id and below
        // start_verse_id plus number_of_verses; with n verses that covers ids start to start plus
        // n minus 1, and 3 are expected.
        assertEquals(3, BooksService.getSubBookByLdsId("gamma")!!.chapters[0]!!.let { ch ->
            spanish.verses.count { it.id >= ch.start_verse_id && it.id < ch.start_verse_id + ch.number_of_verses } })

        val menu = rowMenu(versions, R.id.actionListES, R.id.delete)
        // Once downloaded, the row's menu hides Download and offers Delete.
        assertFalse(menu.findItem(R.id.download).isVisible)
        val alert = ShadowDialog.getLatestDialog()
        // Delete asks for confirmation in a dialog, and its success button confirms.
        alert.findViewById<Button>(R.id.btn_success).performClick()
        waitUntil { !spanish.verses_loaded }
        // After the delete the version holds no verses and its loaded flag is cleared.
        assertEquals(0, spanish.verses.size)
    }

    private fun tap(list: AbsListView, text: String) {
        waitUntil { list.childCount > 0 }
        // first throws if no laid-out row carries the text.
        shadowOf(list).performItemClick((0 until list.childCount).first { texts(list.getChildAt(it)).contains(text) })
    }

    /** Opens the menu of the first row of the list and picks [item] in it; returns the menu. */
    private fun rowMenu(activity: Activity, listId: Int, item: Int): android.view.Menu {
        val list = activity.findViewById<AbsListView>(listId)
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.imageMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The item must be visible, so the test fails on a menu that would not offer it.
        assertTrue(popup.menu.findItem(item).isVisible)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        return popup.menu
    }
}
