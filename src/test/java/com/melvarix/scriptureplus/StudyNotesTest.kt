/*
 * Extension helpers on AppTest open the reading screen with a chosen verse selected, tap a
 * study-panel tab and one of its notes, and find views inside pagers and popups. StudyNotesTest
 * uses them to walk a verse's image, video and insight notes. readVerse goes from Home through the
 * splash screen to Main, then calls the verse's CustomClickableSpan directly. Gated notes either
 * need logIn first or send the screen to the account screen. The last test checks that the return
 * path keeps verse_id, element_id and type. Views are found by their shown text through recursive
 * walks of the view tree.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.melvarix.scriptureplus.commons.CustomClickableSpan
import com.melvarix.scriptureplus.commons.ReturnTo
import com.melvarix.scriptureplus.service.UsersService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Logs the seeded account in, as the login screen does. */
fun AppTest.logIn() {
    // Both callbacks are empty; waitUntil below polls isLoggedIn instead, so a failed login leaves
    // the wait unfinished.
    UsersService.login("demo@example.com", "demo123", {}, {})
    waitUntil { UsersService.isLoggedIn() }
}

/** The reading screen (Home's study card, its splash, Main) with [verseId] selected by a tap on its text. */
fun AppTest.readVerse(verseId: Int, loggedIn: Boolean = false): MainActivity {
    val home = startApp()
    // When loggedIn is true, the account signs in after Home starts but before the study card
    // opens Main.
    if (loggedIn) logIn()
    val study = home.findViewById<CardView>(R.id.cardStudyScriptures)
    waitUntil { study.hasOnClickListeners() }   // set once Home's data has come
    study.performClick()
    val main = follow(follow(home, SplashMainActivity::class.java), MainActivity::class.java)
    var tap: Pair<TextView, CustomClickableSpan>? = null
    // Spans are searched again on each poll because Main lays the chapter out asynchronously; tap
    // keeps the first span with the wanted verseId together with the TextView that holds it.
    waitUntil { tap = verseSpans(main.window.decorView).firstOrNull { it.second.verseId == verseId }; tap != null }
    // onClick is given the holding TextView, as a tap on that part of the text would pass it.
    tap!!.second.onClick(tap!!.first)
    // The selection is confirmed through selectedVerse, so the study tabs opened next act on this
    // verse.
    waitUntil { main.selectedVerse?.id == verseId }
    return main
}

/**
 * Walks the view tree depth first and pairs each CustomClickableSpan with its TextView; only
 * Spanned text is searched, so plain strings give no pairs.
 */
private fun verseSpans(v: View): List<Pair<TextView, CustomClickableSpan>> = when {
    v is TextView && v.text is Spanned -> (v.text as Spanned).let { t -> t.getSpans(0, t.length, CustomClickableSpan::class.java).map { v to it } }
    v is ViewGroup -> (0 until v.childCount).flatMap { verseSpans(v.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the study panel's [tab] and then the note of list [list] that shows [title]; returns the screen of class [cls] it starts. */
fun <T : Activity> AppTest.openNote(main: MainActivity, tab: Int, list: Int, title: String, cls: Class<T>): T {
    // The tab is clicked first so its RecyclerView gets filled. Only rows currently attached to rv
    // are searched, so the title must be among the laid-out rows.
    main.findViewById<View>(tab).performClick()
    val rv = main.findViewById<RecyclerView>(list)
    var item: View? = null
    waitUntil { item = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { texts(it).contains(title) }; item != null }
    item!!.performClick()
    return follow(main, cls)
}

/** The view [id] on the page (of a pager under [root]) that shows [text]. */
fun AppTest.viewIn(root: View, id: Int, text: String): View =
    pagesOf(root).first { texts(it).any { t -> t.contains(text) } }.findViewById(id)

/**
 * Collects the direct children of each ViewPager under root. The recursion stops at the first
 * pager, so a pager nested inside a page is not searched.
 */
private fun pagesOf(root: View): List<View> =
    if (root is ViewPager) (0 until root.childCount).map { root.getChildAt(it) }
    else if (root is ViewGroup) (0 until root.childCount).flatMap { pagesOf(root.getChildAt(it)) } else emptyList()

/** The popup window shown last (PhotoFullWindow, VerseWindow, the video player ...). */
fun AppTest.popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudyNotesTest : AppTest() {

    @Test
    fun imagesOfAVerseAfterLoggingIn() {
        // Not logged in here, so the image gallery finishes at once and opens the account screen;
        // logging in there brings back the gallery for the same verse and element.
        val main = readVerse(3002)
        val gate = openNote(main, R.id.btn_bottom_view_image, R.id.bottom_view_content_rv_image, "The River of Light", GalleryImageActivity::class.java)
        assertTrue(gate.isFinishing)
        val account = follow(gate, AccountActivity::class.java)
        val actions = account.findViewById<ListView>(R.id.actionList)
        // Row 0 of the account actions leads to the login screen.
        actions.performItemClick(actions.getChildAt(0), 0, 0)
        val login = follow(account, AccountLoginActivity::class.java)
        login.findViewById<EditText>(R.id.email).setText("demo@example.com")
        login.findViewById<EditText>(R.id.password).setText("demo123")
        login.findViewById<View>(R.id.btn_login).performClick()
        val gallery = follow(login, GalleryImageActivity::class.java)
        assertEquals(3002, gallery.intent.getIntExtra("verse_id", 0))
        // element_id 11 belongs to the image note tapped in the panel, "The River of Light".
        assertEquals(11, gallery.intent.getIntExtra("element_id", 0))
        waitUntil { texts(gallery).contains("The River of Light") }
        assertTrue(texts(gallery).any { it.contains("Sample Art Collection") })
        gallery.findViewById<View>(R.id.image_image).performClick()
        // Tapping the image opens a full-size popup, recognised by its photoView_image view.
        assertTrue(popup().contentView.findViewById<View>(R.id.photoView_image) != null)
    }

    @Test
    fun videosOfAVerse() {
        val main = readVerse(3003, loggedIn = true)
        val gallery = openNote(main, R.id.btn_bottom_view_video, R.id.bottom_view_content_rv_video, "The Covenant at the Altar", GalleryVideoActivity::class.java)
        waitUntil { texts(gallery).contains("The Covenant at the Altar") }
        assertTrue(texts(gallery).any { it.contains("The film retells how Corvan's father built the altar") })
        gallery.findViewById<View>(R.id.image_card).performClick()
        val player = popup().contentView.findViewById<WebView>(R.id.youtube_web_view)
        // The player popup loads HTML through loadDataWithBaseURL, so the shadow's last loaded
        // data is searched for the video id.
        assertTrue(shadowOf(player).lastLoadDataWithBaseURL.data.contains("videoId: 'aBcDeFgHiJk'"))
    }

    @Test
    fun insightsOfAVerseAndTheirVerseLinks() {
        val main = readVerse(3005, loggedIn = true)
        val gallery = openNote(main, R.id.btn_bottom_view_insights, R.id.bottom_view_content_rv_insights, "On Faithfulness", GalleryInsightActivity::class.java)
        waitUntil { texts(gallery).contains("On Faithfulness") }
        val pager = gallery.findViewById<ViewPager>(R.id.insigh_pager)
        assertEquals(2, pager.adapter!!.count)   // the commentary on Gamma 2:1-3 and the quote
        assertTrue(texts(gallery).contains(gallery.getString(R.string.quote)))
        // The reference is taken from the pager page that shows the commentary, so the quote
        // page's reference is not the one clicked.
        viewIn(pager, R.id.ins_reference, "On Faithfulness").performClick()
        val window = popup()
        assertTrue(texts(window.contentView).any { it.contains("Let us be faithful") })
        window.contentView.findViewById<View>(R.id.reference).performClick()
        val link = started(gallery, MainActivity::class.java)
        // The verse popup's reference starts Main with a data URI instead of extras.
        assertEquals("app://www.app.example/library/samplebook/gamma/2.2", link.dataString)
    }

    /** The insight gallery reads each kind under its verse-contents key and opens on the tapped one; a KnoWhy opens its PDF and photo. */
    @Test
    fun insightGalleryOpensOnEachKind() {
        startApp()
        logIn()
        follow(launch(SplashMainActivity::class.java), MainActivity::class.java)   // once the verses the pages quote are in
        // Each row holds a verse id, an element id, the type extra, the expected title and the
        // header's string resource.
        val kinds = listOf(
            listOf(3004, 41, "Commentary", "The Brothers' Complaint", R.string.commentary),
            listOf(3005, 31, "Quote", "On Faithfulness", R.string.quote),
            listOf(3009, 51, "QA", "What was the cloud of light?", R.string.query),
            listOf(3010, 61, "PGPinsightPost", "Crossing the River", R.string.insights),
            listOf(3008, 71, "Evidence", "Hidden Records #7", R.string.evc_evidence),
            listOf(3002, 1, "KnoWhy", "Why Did Corvan Keep a Record? #1", R.string.knowhy))
        var gallery: Activity? = null
        // Destructuring a List<Any> yields Any for each part, hence the casts. Each launch
        // replaces gallery, so after the loop it holds the KnoWhy screen from the last row.
        for ((verse, element, type, title, header) in kinds) {
            gallery = launch(GalleryInsightActivity::class.java,
                Intent().putExtra("verse_id", verse as Int).putExtra("element_id", element as Int).putExtra("type", type as String))
            waitUntil { texts(gallery).contains(title) }
            assertTrue(texts(gallery).contains(gallery.getString(header as Int)))
        }
        // modal_pdf and ins_image belong to the KnoWhy page, which is why KnoWhy is last in the
        // list.
        gallery!!.findViewById<View>(R.id.modal_pdf).performClick()
        assertEquals("http://media.appdata.example/data/pdf/knowhy1.pdf", shadowOf(popup().contentView.findViewById<WebView>(R.id.pdf)).lastLoadedUrl)
        gallery.findViewById<View>(R.id.ins_image).performClick()
        assertTrue(popup().contentView.findViewById<View>(R.id.photoView_image) != null)
    }

    /** Each gated screen sends a logged-out user to the account screen, and the login brings back the same verse and note. */
    @Test
    fun loginGateReturnsToTheSameNote() {
        // Each intent names a gated screen with the extras that identify its note; the biography
        // list is given element_id 0.
        val gated = listOf(
            Intent(RuntimeEnvironment.getApplication(), GalleryImageActivity::class.java).putExtra("verse_id", 3002).putExtra("element_id", 11),
            Intent(RuntimeEnvironment.getApplication(), GalleryVideoActivity::class.java).putExtra("verse_id", 3003).putExtra("element_id", 21),
            Intent(RuntimeEnvironment.getApplication(), GalleryInsightActivity::class.java).putExtra("verse_id", 3002).putExtra("element_id", 1).putExtra("type", "KnoWhy"),
            Intent(RuntimeEnvironment.getApplication(), HistoryTabGeoLocationActivity::class.java).putExtra("verse_id", 3002).putExtra("element_id", 111),
            Intent(RuntimeEnvironment.getApplication(), HistoryTabBioListActivity::class.java).putExtra("verse_id", 3002).putExtra("element_id", 0))
        for (intent in gated) {
            // The class is read from the intent's component, so one loop can launch and check
            // every kind of screen.
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val screen = launch(cls, intent)
            assertTrue(screen.isFinishing)
            val account = started(screen, AccountActivity::class.java)
            // Building ReturnTo from the gated screen and the return_to extra the account screen
            // received is expected to start the gated screen again, as after a login.
            ReturnTo(screen as AppCompatActivity, account.getStringExtra("return_to"))
            val back = started(screen, cls)
            // With -1 as the default, a missing extra fails the check unless both intents lack it;
            // type is null on both sides for screens whose intent carries none.
            for (key in listOf("verse_id", "element_id")) assertEquals(intent.getIntExtra(key, -1), back.getIntExtra(key, -1))
            assertEquals(intent.getStringExtra("type"), back.getStringExtra("type"))
        }
    }
}
