package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView

import com.google.android.material.navigation.NavigationView
import com.melvarix.scriptureplus.application.Application

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AboutTest : AppTest() {

    /** Home, once its first resume has restarted it. */
    private fun home(): Activity {
        var a = startApp()
        while (a.isFinishing && shadowOf(a).peekNextStartedActivity() != null) a = next(a)
        return a
    }

    private fun drawer(from: Activity, item: Int): Activity {
        from.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return next(from)
    }

    /** The HTML the page's web view was given, once the snippet has come. */
    private fun page(a: Activity): String {
        val web = shadowOf(a.findViewById<WebView>(R.id.webView))
        waitUntil { web.lastLoadDataWithBaseURL != null }
        return web.lastLoadDataWithBaseURL.data
    }

    @Test
    fun aboutPagesAndUserGuide() {
        val home = home()
        val about = drawer(home, R.id.nav_item_about)
        val list = about.findViewById<ListView>(R.id.actionList)
        assertEquals(listOf("About the app", "Terms and conditions", "Credits"), texts(list))

        shadowOf(list).performItemClick(0)
        val app = next(about)
        assertTrue(page(app).contains("Read the sample books with study notes"))
        settle(400)
        val donate = app.findViewById<Button>(R.id.btn_donate)
        assertTrue(texts(app).contains("Donate"))
        donate.performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://charity.example/content/donate", view.dataString)

        shadowOf(list).performItemClick(1)
        assertTrue(page(next(about)).contains("This sample service is provided as is"))
        shadowOf(list).performItemClick(2)
        assertTrue(page(next(about)).contains("Texts, images and notes: the sample study team."))

        val guide = drawer(home, R.id.nav_item_help)
        assertEquals("User guide", (guide as HelpUserGuideV2Activity).actionBarTitle.text)
        assertTrue(page(guide).contains("Tap a verse to open its notes."))
    }

    @Test
    fun storedSnippetWhenServerUnreachable() {
        val home = home()
        page(drawer(home, R.id.nav_item_help))
        // the server goes away: the copy stored on the last visit is shown
        System.setProperty("scriptureplus.api", "http://127.0.0.1:9/")
        try {
            assertTrue(page(drawer(home, R.id.nav_item_help)).contains("Tap a verse to open its notes."))
        } finally {
            System.setProperty("scriptureplus.api", api)
        }
    }

    @Test
    fun errorWhenOfflineAndNothingStored() {
        val home = home()
        val cm = Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val terms = drawer(home, R.id.nav_item_about).let {
            shadowOf(it.findViewById<ListView>(R.id.actionList)).performItemClick(1)
            next(it)
        }
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains(terms.getString(R.string.genericError)))
        dialog.findViewById<Button>(R.id.btn_success).performClick()
        assertTrue(terms.isFinishing)
    }
}
