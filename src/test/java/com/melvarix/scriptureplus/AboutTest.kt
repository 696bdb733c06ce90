/*
 * Drives the About and Help screens under Robolectric against the server whose base URL AppTest
 * puts in the scriptureplus.api property. Each test starts the app, opens a screen from the drawer
 * or the About list with drawer and follow, and reads the HTML the screen gave its web view
 * through page. The second and third tests change the network setup partway through, by pointing
 * the API property at an unreachable address or removing the active network, to check the
 * stored-copy and error paths.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView

import com.melvarix.scriptureplus.application.Application

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AboutTest : AppTest() {

    /** The HTML the page's web view was given, once the snippet has come. */
    private fun page(a: Activity): String {
        // Robolectric records the last loadDataWithBaseURL call on the web view's shadow, so the
        // page can be read without rendering it; the value stays null until the snippet has been
        // loaded, hence the wait.
        val web = shadowOf(a.findViewById<WebView>(R.id.webView))
        waitUntil { web.lastLoadDataWithBaseURL != null }
        return web.lastLoadDataWithBaseURL.data
    }

    @Test
    fun aboutPagesAndUserGuide() {
        val home = startApp()
        val about = drawer(home, R.id.nav_item_about, AboutActivity::class.java)
        val list = about.findViewById<ListView>(R.id.actionList)
        // The order matters because the clicks below pick the rows by position 0, 1 and 2.
        assertEquals(listOf("About the app", "Terms and conditions", "Credits"), texts(list))

        shadowOf(list).performItemClick(0)
        val app = follow(about, AboutAppV2Activity::class.java)
        assertTrue(page(app).contains("Read the sample books with study notes"))
        // Runs delayed main-looper work for 400 ms before the donate button is read and clicked.
        settle(400)
        val donate = app.findViewById<Button>(R.id.btn_donate)
        assertTrue(texts(app).contains("Donate"))
        donate.performClick()
        // nextStartedActivity takes the click's intent off the shadow's queue, so it can be
        // checked only once.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://charity.example/content/donate", view.dataString)

        // The same About list is clicked again; started passes over starts of other classes, so
        // the earlier screens don't get in the way.
        shadowOf(list).performItemClick(1)
        assertTrue(page(follow(about, AboutTermsAndConditionsV2Activity::class.java)).contains("This sample service is provided as is"))
        shadowOf(list).performItemClick(2)
        assertTrue(page(follow(about, AboutCreditsV2Activity::class.java)).contains("Texts, images and notes: the sample study team."))

        // The guide is opened from Home, because drawer taps items in the nav_view of the screen
        // it is given.
        val guide = drawer(home, R.id.nav_item_help, HelpUserGuideV2Activity::class.java)
        assertEquals("User guide", guide.actionBarTitle.text)
        assertTrue(page(guide).contains("Tap a verse to open its notes."))
    }

    @Test
    fun storedSnippetWhenServerUnreachable() {
        val home = startApp()
        // This first visit loads the guide from the reachable server, so there is a copy for the
        // next visit to fall back on.
        page(drawer(home, R.id.nav_item_help, HelpUserGuideV2Activity::class.java))
        // the server goes away: the copy stored on the last visit is shown
        System.setProperty("scriptureplus.api", "http://127.0.0.1:9/")
        try {
            assertTrue(page(drawer(home, R.id.nav_item_help, HelpUserGuideV2Activity::class.java)).contains("Tap a verse to open its notes."))
        } finally {
            // Restored in finally so the address is put back even when the assertion fails.
            System.setProperty("scriptureplus.api", api)
        }
    }

    @Test
    fun errorWhenOfflineAndNothingStored() {
        val home = startApp()
        val cm = Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network and a store that freshApp emptied, the terms screen has neither a
        // server nor a stored copy to show.
        shadowOf(cm).setActiveNetworkInfo(null)
        val terms = drawer(home, R.id.nav_item_about, AboutActivity::class.java).let {
            shadowOf(it.findViewById<ListView>(R.id.actionList)).performItemClick(1)
            follow(it, AboutTermsAndConditionsV2Activity::class.java)
        }
        // The error dialog can appear after background work has finished, so the looper is run
        // until it is showing.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains(terms.getString(R.string.genericError)))
        // Confirming the error is expected to close the terms screen as well, not only the dialog.
        dialog.findViewById<Button>(R.id.btn_success).performClick()
        assertTrue(terms.isFinishing)
    }
}
