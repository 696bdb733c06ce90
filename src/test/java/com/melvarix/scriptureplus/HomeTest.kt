/*
 * Robolectric tests of the home screen, split into the jobs a user starts from the launcher and
 * the rules they rest on: the hour-long cache, the silent retry, news shown once per app version,
 * and the splash going on when its build check fails. Most tests reach a loaded home through
 * home(), then find its modals with overlays, which scans the window manager's views for windows
 * owned by that activity and holding a known view id. Failure cases point the app at a local
 * server that answers 503 by setting the scriptureplus.api system property, and stop that server
 * in a finally block. homeRequests counts the home requests that server received.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.content.ContextWrapper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.melvarix.scriptureplus.adapter.home.HomeGalleryViewPager
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.HomeContent
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.ReadingPlansService
import com.melvarix.scriptureplus.service.UsersService

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class HomeTest : AppTest() {

    // ---- the jobs, from the launcher

    @Test
    fun startShowsHomePlansStudyOfTheDayAndVideos() {
        val home = home()
        waitUntil { home.findViewById<View>(R.id.lyVideoLists).visibility == View.VISIBLE }
        val shown = texts(home)
        // The whole list of screen texts is passed as the message, so a failure prints everything
        // that was shown.
        assertTrue(shown.toString(), shown.contains("Read the Sample Book in 4 days"))
        assertTrue(shown.contains("Featured videos") && shown.contains("The Covenant at the Altar"))
        assertTrue(shown.contains("Study the scriptures") && shown.contains("Reading plans"))
        assertTrue(home.findViewById<TextView>(R.id.txtReferenceTitle).text.isNotBlank())
        assertTrue(home.findViewById<TextView>(R.id.txtReferenceText).text.startsWith("1 "))
        home.findViewById<View>(R.id.cardStudyScriptures).performClick()
        started(home, SplashMainActivity::class.java)
        home.findViewById<View>(R.id.cardStudyPlans).performClick()
        started(home, ReadingPlansActivity::class.java)
    }

    @Test
    fun newsWizardShowsOncePagesAndSkips() {
        // a user who has started this app before: Home does not restart itself on its first resume
        AppRun.setPreferenceBoolean("reload_theme_set", false)
        val home = home()
        waitUntil { wizard(home) != null }
        val wizard = wizard(home)!!
        val pager = wizard.findViewById<ViewPager>(R.id.pager_wizzard)
        assertTrue(texts(wizard).toString(), texts(wizard).contains("Reading plans are here"))
        wizard.findViewById<View>(R.id.btn_next).performClick()
        // Next moves the pager from the first page to index 1.
        assertEquals(1, pager.currentItem)
        wizard.findViewById<View>(R.id.btn_skip).performClick()
        assertTrue(overlays(home).isEmpty())
        assertEquals(listOf(1, 2), AppStatusService.appStatus.newsWizzard.map { it.id })
    }

    @Test
    fun assignmentOfTheDaySendsViewedPagesAndOpensThePlan() {
        // A freshly registered user is signed in, so viewed pages can be sent to the server under
        // that account.
        register()
        val home = home()
        card(home, 0).performClick()
        waitUntil { assignment(home) != null }
        val modal = assignment(home)!!
        // The expected pages are read from the pager's own adapter, so the assignment's content is
        // not written into the test.
        val items = (modal.findViewById<ViewPager>(R.id.content_pager).adapter as HomeGalleryViewPager).listData
        assertTrue(texts(modal).toString(), texts(modal).joinToString().contains(items[0].scripture_reference))
        // Next is pressed until it hides on the last page, so every page is passed once.
        while (modal.findViewById<View>(R.id.btn_next).visibility == View.VISIBLE)
            modal.findViewById<View>(R.id.btn_next).performClick()
        // Completion is checked by asking the server for plan 2's sections, which proves the
        // viewed pages were sent and not only shown.
        waitUntil { completedOnServer(2).containsAll(items.map { it.id }) }
        modal.findViewById<View>(R.id.btn_full_content).performClick()
        // Full content must open the reading plans screen for plan 2, the plan of the assignment
        // on card 0.
        assertEquals(2, started(home, ReadingPlansActivity::class.java).getIntExtra("id_plan", 0))
    }

    @Test
    fun assignmentWantToStartAsksAGuestToLogIn() {
        val home = home()
        card(home, 0).performClick()
        waitUntil { assignment(home) != null }
        val modal = assignment(home)!!
        while (modal.findViewById<View>(R.id.btn_next).visibility == View.VISIBLE)
            modal.findViewById<View>(R.id.btn_next).performClick()
        modal.findViewById<View>(R.id.btn_full_content).performClick()
        // A guest is sent to the account screen instead; return_to names the screen to come back
        // to, the plan id and a flag, separated by "|".
        assertEquals("ReadingPlansActivityFromHome|2|true", started(home, AccountActivity::class.java).getStringExtra("return_to"))
    }

    @Test
    fun anotherPlanOfTheCarouselOpensInReadingPlans() {
        register()
        var joined = false
        // Joining plan 1 with zero completion adds it to the user's plans, so the carousel then
        // holds two cards, the second being plan 1.
        ReadingPlansService.setCompletions(1, JsonObject().apply { addProperty("plan_completion", 0) }, { joined = true }, {})
        waitUntil { joined }
        val home = home()
        waitUntil { (home.findViewById<RecyclerView>(R.id.dataListPlans).adapter?.itemCount ?: 0) == 2 }
        card(home, 1).performClick()
        val intent = started(home, ReadingPlansActivity::class.java)
        assertEquals(1, intent.getIntExtra("id_plan", 0))
        assertTrue(intent.getBooleanExtra("get_in", false))
        // Launching the plans screen with that intent, whose get_in is true, must go straight on
        // to the topical details screen.
        started(launch(ReadingPlansActivity::class.java, intent), ReadingPlansDetailsTopicalActivity::class.java)
    }

    @Test
    fun studyOfTheDayOpensItsChapter() {
        val home = home()
        val reference = home.findViewById<TextView>(R.id.txtReferenceTitle).text.toString()
        home.findViewById<View>(R.id.lySod).performClick()
        waitUntil { studyOfDay(home) != null }
        val modal = studyOfDay(home)!!
        // The modal's first text must begin with the reference shown on the home card.
        assertTrue(texts(modal).toString(), texts(modal).first().startsWith(reference))
        modal.findViewById<View>(R.id.btn_read_full_chapter).performClick()
        assertTrue(overlays(home).isEmpty())
        val intent = started(home, MainActivity::class.java)
        // app://www.app.example/library/<volume>/<book>/<chapter>
        assertTrue(intent.data.toString(), intent.data.toString().startsWith("app://www.app.example/library/"))
        // A reference ending in "1:3" gives the last word "1:3", then "1.3", which must be the
        // link's last path segment.
        assertEquals(reference.substringAfterLast(' ').replace(':', '.'), intent.data!!.lastPathSegment)
    }

    @Test
    fun homeVideoOpensThePlayerWindow() {
        val home = home()
        waitUntil { home.findViewById<View>(R.id.lyVideoLists).visibility == View.VISIBLE }
        // The shelf of videos is the second child of the video section.
        val shelf = home.findViewById<LinearLayout>(R.id.lyVideoLists).getChildAt(1) as RecyclerView
        shelf.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = overlays(home).first { it.findViewById<View>(R.id.youtube_web_view) != null }
        val page = shadowOf(player.findViewById<WebView>(R.id.youtube_web_view)).lastLoadDataWithBaseURL
        // The player loads an HTML page into a WebView; the video id is found in that page's
        // script.
        assertTrue(page.data.contains("videoId: 'aBcDeFgHiJk'"))
        player.findViewById<View>(R.id.modal_view_close).performClick()
        assertTrue(overlays(home).isEmpty())
    }

    // ---- the rules they rest on

    @Test
    fun newsAreAskedForOncePerAppVersionAndOnlyUnseenOnesShown() {
        AppRun.setPreferenceBoolean("reload_theme_set", false)
        // this version has checked already: the unseen news wait for the next version
        AppRun.setPreferenceInt("lastVersionCheckNews", 180)
        val checked = home()
        // Six seconds of app clock run before the check, so a wizard shown late would already be
        // there.
        passes(6000)
        assertNull(wizard(checked))
        // an older version's check: the unseen news are shown
        AppRun.setPreferenceInt("lastVersionCheckNews", 179)
        val older = launch(HomeActivity::class.java)
        waitUntil { wizard(older) != null }
        wizard(older)!!.findViewById<View>(R.id.btn_skip).performClick()
        // once seen, the next check has nothing to show
        AppRun.setPreferenceInt("lastVersionCheckNews", 179)
        val seen = launch(HomeActivity::class.java)
        waitUntil { AppRun.getPreferenceInt("lastVersionCheckNews") == 180 }
        passes(6000)
        assertNull(wizard(seen))
    }

    @Test
    fun homeIsCachedForAnHour() {
        // The first load fills the Realm cache from the working server.
        home()
        val down = failingServer()
        try {
            System.setProperty("scriptureplus.api", "http://127.0.0.1:${down.address.port}/")
            // Fifty minutes old is still within the hour, so the launch must show the cached
            // content with no error despite the failing server.
            age(50 * 60)
            val cached = launch(HomeActivity::class.java)
            waitUntil { cached.findViewById<View>(R.id.ccontent).visibility == View.VISIBLE }
            assertEquals(0, cached.errorCount)
            // Eleven more minutes make the cache 61 minutes old, past the hour, so the next launch
            // fetches, meets the 503 and counts one error.
            age(11 * 60)
            val stale = launch(HomeActivity::class.java)
            waitUntil { stale.errorCount == 1 }
        } finally {
            down.stop(0)
        }
    }

    @Test
    fun homeRetriesOnceSilentlyThenOffersTryAgain() {
        val home = home()
        // Deleting the cached home forces the next launch to fetch.
        Realm.getDefaultInstance().executeTransaction { it.where(HomeContent::class.java).findAll().deleteAllFromRealm() }
        val down = failingServer()
        try {
            System.setProperty("scriptureplus.api", "http://127.0.0.1:${down.address.port}/")
            val once = launch(HomeActivity::class.java)
            waitUntil { once.errorCount == 1 }
            // After the first failure the real API is restored, so the silent retry loads the
            // content with no alert shown.
            System.setProperty("scriptureplus.api", api)
            waitUntil { once.findViewById<View>(R.id.ccontent).visibility == View.VISIBLE }
            assertTrue(overlays(once).isEmpty())

            // the success starts the count again, so the next failure is retried silently too
            Realm.getDefaultInstance().executeTransaction { it.where(HomeContent::class.java).findAll().deleteAllFromRealm() }
            System.setProperty("scriptureplus.api", "http://127.0.0.1:${down.address.port}/")
            // The count before loadHome is kept, so only the requests that call causes are
            // counted.
            val asked = homeRequests.get()
            once.loadHome()
            waitUntil { overlays(once).any { it.findViewById<View>(R.id.btn_success) != null } }
            // Two requests reached the failing server: the failure and its silent retry, which
            // shows the earlier success reset the failure count.
            assertEquals(2, homeRequests.get() - asked)

            Realm.getDefaultInstance().executeTransaction { it.where(HomeContent::class.java).findAll().deleteAllFromRealm() }
            System.setProperty("scriptureplus.api", "http://127.0.0.1:${down.address.port}/")
            // A fresh launch against the failing server again ends in the Try again alert;
            // pressing it once the real API is back loads the content.
            val twice = launch(HomeActivity::class.java)
            waitUntil { overlays(twice).any { it.findViewById<View>(R.id.btn_success) != null } }
            val alert = overlays(twice).first { it.findViewById<View>(R.id.btn_success) != null }
            assertTrue(texts(alert).contains(home.getString(R.string.try_again)))
            System.setProperty("scriptureplus.api", api)
            alert.findViewById<View>(R.id.btn_success).performClick()
            waitUntil { twice.findViewById<View>(R.id.ccontent).visibility == View.VISIBLE }
        } finally {
            down.stop(0)
        }
    }

    @Test
    fun aLaterStartGoesOnToHomeWhenTheBuildCheckFails() {
        startApp()
        val down = failingServer()
        try {
            System.setProperty("scriptureplus.api", "http://127.0.0.1:${down.address.port}/")
            // The app has already been started once, so this later splash start must still reach
            // Home although its build check request fails.
            follow(launch(SplashHomeActivity::class.java), HomeActivity::class.java)
        } finally {
            System.setProperty("scriptureplus.api", api)
            down.stop(0)
        }
    }

    // ---- helpers

    /** The launcher path as the system runs it, until Home shows its content. */
    private fun home(): HomeActivity {
        val home = startApp()
        // The content view turning visible marks the home as loaded.
        waitUntil { home.findViewById<View>(R.id.ccontent).visibility == View.VISIBLE }
        return home
    }

    private fun card(home: Activity, position: Int): View =
        home.findViewById<RecyclerView>(R.id.dataListPlans).findViewHolderForAdapterPosition(position)!!.itemView

    /** Windows (popups, dialogs) shown over [activity]. */
    private fun overlays(activity: Activity): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filter { v ->
            var c = v.context
            // Dialogs and popups can hold the activity wrapped in ContextWrappers; unwrapping
            // until an Activity is reached links each window to its owner.
            while (c is ContextWrapper && c !is Activity) c = c.baseContext
            // The activity's own decor view is left out, so only windows shown over it remain.
            c === activity && v !== activity.window.decorView
        }

    /** Lets [ms] of the app's clock pass. */
    private fun passes(ms: Long) {
        // The deadline is fixed once before waiting, so each check compares against the same
        // target.
        val until = SystemClock.uptimeMillis() + ms
        waitUntil { SystemClock.uptimeMillis() >= until }
    }

    private fun wizard(home: Activity) = overlays(home).firstOrNull { it.findViewById<View>(R.id.pager_wizzard) != null }

    private fun studyOfDay(home: Activity) = overlays(home).firstOrNull { it.findViewById<View>(R.id.btn_read_full_chapter) != null }

    private fun assignment(home: Activity) = overlays(home).firstOrNull { it.findViewById<View>(R.id.content_pager) != null }

    /** The ids of the plan's items the server has as completed for this user. */
    private fun completedOnServer(plan: Int): Set<Int> {
        var done: Set<Int>? = null
        // Every section's content is flattened, the completed items are kept and their ids
        // collected.
        ReadingPlansService.getSections(plan, { s -> done = s.sections.flatMap { it.content }.filter { it.completed }.map { it.id }.toSet() }, {})
        // The answer comes through a callback, so the test waits for done; the error callback is
        // empty, so a failure leaves done null.
        waitUntil { done != null }
        return done!!
    }

    private fun register() {
        var done = false
        // nanoTime makes each address unique, so repeated registrations do not collide.
        UsersService.register("Test", "Reader", "home${System.nanoTime()}@example.com", "secret1", false, { done = true }, {})
        waitUntil { done }
    }

    /** Makes the cached home [seconds] older. */
    private fun age(seconds: Int) = Realm.getDefaultInstance().executeTransaction {
        // Lowering the timestamp by that many seconds makes the cache look that much older;
        // findFirst needs a home already stored.
        it.where(HomeContent::class.java).findFirst()!!.timestamp -= seconds
    }

    /** Home requests that reached the failing server. */
    private val homeRequests = AtomicInteger()

    /** A server on the loopback address that answers every request with 503. */
    private fun failingServer(): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            if (ex.requestURI.path.endsWith("/home")) homeRequests.incrementAndGet()
            val body = "{\"error\":\"down\"}".toByteArray()
            // The body length is sent as the content length; closing the stream with use ends the
            // exchange.
            ex.sendResponseHeaders(503, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
}
