/*
 * Drives the scripture reading screen and the services behind it. ReadingScreens holds the shared
 * steps: it sets English before each test, reaches MainActivity from Home through the splash,
 * finds verse spans in the pager's pages, and advances the main looper so delayed work runs.
 * ReadingTest checks what a chapter page shows and how the pager and scrolling load neighbouring
 * chapters. It also covers how reading preferences change the text, how links and search extras
 * choose the chapter and verse, and what selecting a verse shows and records.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomClickableSpan
import com.melvarix.scriptureplus.fragments.BookFragment
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.BookmarkService
import com.melvarix.scriptureplus.service.BooksService
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.OptionsService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.time.Duration

/**
 * Base of the reading tests (ReadingTest, NavigationTest, HistoryTest): the way to the reading
 * screen and what it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ReadingScreens : AppTest() {

    /** The content language is held in a singleton that outlives a test; these tests start in English. */
    @Before
    fun english() {
        OptionsService.language = "en"
    }

    /** From the start to the reading screen: Home's "Study the scriptures" card, its splash, then Main. */
    fun openReading(): MainActivity {
        // Each screen is followed in turn, because the card starts the splash and the splash
        // starts Main.
        val home = startApp()
        val card = home.findViewById<CardView>(R.id.cardStudyScriptures)
        // the card answers once Home's data is in
        waitUntil { card.hasOnClickListeners() }
        card.performClick()
        return follow(follow(home, SplashMainActivity::class.java), MainActivity::class.java)
    }

    /** The verse spans shown under [root], each with the text view that holds it. */
    fun spansOf(root: View): List<Pair<TextView, CustomClickableSpan>> = when {
        // Collects the CustomClickableSpan objects of every styled TextView under root,
        // depth-first, each paired with its view so a click can be passed that view.
        root is TextView && root.text is Spanned ->
            (root.text as Spanned).let { t -> t.getSpans(0, t.length, CustomClickableSpan::class.java).map { root to it } }
        root is ViewGroup -> (0 until root.childCount).flatMap { spansOf(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the verse with that id on the reading screen. */
    fun selectVerse(main: MainActivity, verseId: Int) {
        // first throws if no span on the current pages carries that verse id.
        val (view, span) = spansOf(main.findViewById(R.id.bookPager)).first { it.second.verseId == verseId }
        span.onClick(view)
    }

    /** The page of the reading pager the user looks at. */
    fun currentPage(main: MainActivity): View {
        val pager = main.findViewById<ViewPager>(R.id.bookPager)
        // Assumes the adapter's fragment list is in pager order, so currentItem indexes it
        // directly.
        return (main.adapter.getFragmentList()!![pager.currentItem] as BookFragment).view!!
    }

    /**
     * The header is the text of the volume button, for example "Gamma 1".
     */
    fun header(main: MainActivity) = main.findViewById<Button>(R.id.btn_volume).text.toString()

    /** Runs the main looper's clock on by [ms], so work the app has delayed comes due. */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/**
 * Each test begins at the app's start with English content and checks one part of reading and
 * navigation.
 */
class ReadingTest : ReadingScreens() {

    @Test
    fun readsTheChapterAndSwipesOnToTheNext() {
        val main = openReading()
        assertEquals("Gamma 1", header(main))
        // The page's texts joined with "|", so the order of title, subtitle, heading and paragraph
        // can be checked.
        val page = texts(currentPage(main)).joinToString("|")
        // title, subtitle, heading, then the paragraph: chapter number, verse text, verse numbers
        assertTrue(page, page.startsWith("Gamma|THE RECORD OF CORVAN|Corvan leaves the city|1  I, Corvan, write"))
        assertTrue(page, page.contains(" 2 We left the city of Teral"))

        // swipe to the next page: the next chapter, with the first of the next book after it
        idle(300)
        val pager = main.findViewById<ViewPager>(R.id.bookPager)
        pager.currentItem = pager.currentItem + 1
        // After the swipe the pager holds three pages, Gamma 1, Gamma 2 and the next book's Delta
        // 1, and shows page 1.
        waitUntil { header(main) == "Gamma 2" && pager.currentItem == 1 && pager.adapter!!.count == 3 }
        // Verse 3005 is Gamma 2:2, the same id the range link below yields for verse 2 of Gamma 2.
        val text = spansOf(currentPage(main)).first { it.second.verseId == 3005 }.first.text as Spanned
        assertTrue(text.toString(), text.contains("2  And it came to pass that my brothers murmured"))
        // the words of the Lord in red
        val words = text.indexOf("Let us be faithful")
        // A ForegroundColorSpan over the first five characters of the phrase shows the red
        // lettering.
        assertTrue(text.getSpans(words, words + 5, ForegroundColorSpan::class.java).isNotEmpty())
        val after = (main.adapter.getFragmentList()!![2] as BookFragment).chapter!!
        assertEquals("Delta 1", after.parentSubBook!!.first()!!.findName() + " " + after.number)
    }

    @Test
    fun scrollingPastTheEndBringsInTheNextChapter() {
        val main = openReading()
        idle(300)
        val page = main.adapter.getFragmentList()!![0] as BookFragment
        // each fling ends at the bottom of the list; the header follows the chapter at the top
        for (i in 1..6) {
            if (header(main) == "Gamma 2") break
            page.list!!.smoothScrollBy(0, 5000)
            idle(3000)
        }
        assertEquals("Gamma 2", header(main))
        // The page's elements are appended chapter by chapter, so their distinct chapters come in
        // reading order across the book boundary.
        assertEquals(listOf("Gamma 1", "Gamma 2", "Delta 1"),
            page.elements!!.map { "${it!!.chapter!!.parentSubBook!!.first()!!.findName()} ${it.chapter!!.number}" }.distinct().take(3))
    }

    @Test
    fun readingSettingsTurnNumbersAndRedLetteringOff() {
        // Set before opening, since the page reads these preferences when it builds its text.
        AppRun.setPreferenceBoolean("enable_verse_number", false)
        AppRun.setPreferenceBoolean("enable_chapter_number", false)
        AppRun.setPreferenceBoolean("enable_red_lettering_names", false)
        val main = openReading()
        val text = spansOf(currentPage(main)).first { it.second.verseId == 3001 }.first.text as Spanned
        // The verse number is dropped but its leading space stays. Verse 2 runs on after
        // "remember." with no number.
        assertTrue(text.toString(), text.startsWith(" I, Corvan, write"))
        assertTrue(text.toString(), text.contains("remember. We left the city"))
        val name = text.indexOf("Corvan")
        // With red lettering off, the name gets no color span.
        assertTrue(text.getSpans(name, name + 6, ForegroundColorSpan::class.java).isEmpty())
    }

    @Test
    fun nextAndPreviousChapterCrossBooksAndStopAtTheEnds() {
        startApp()
        val gamma = BooksService.getSubBookByLdsId("gamma")!!
        val delta = BooksService.getSubBookByLdsId("delta")!!
        // Gamma and Delta have two chapters each. The next chapter after Gamma 2 is Delta 1, and
        // the previous one of Delta 1 is Gamma 2.
        assertEquals(delta.chapters[0], ChapterService.getNextChapter(gamma.chapters[1]))
        assertEquals(gamma.chapters[1], ChapterService.getPreviousChapter(delta.chapters[0]))
        assertEquals(gamma.chapters[1], ChapterService.getNextChapter(gamma.chapters[0]))
        // Gamma 1 has no previous chapter and Delta 2 no next one, so both calls give null.
        assertNull(ChapterService.getPreviousChapter(gamma.chapters[0]))
        assertNull(ChapterService.getNextChapter(delta.chapters[1]))
    }

    @Test
    fun linkOpensThatChapterAndVerse() {
        val home = startApp()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("app://www.app.example/library/samplebook/delta/2.2"))
        // The manifest routes this link to MainActivity.
        assertEquals(MainActivity::class.java.name, home.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        // the verse the screen scrolls to
        assertEquals(3011, MainActivity.searchVerseId)
        assertEquals("Delta 2", header(main))
        assertTrue(texts(currentPage(main)).joinToString().contains("We called the place Bountiful Vale"))

        // a verse past the chapter's end still opens the chapter
        val past = Intent(Intent.ACTION_VIEW, Uri.parse("app://www.app.example/library/samplebook/gamma/1.9"))
        // Verse 9 is past the chapter's end, yet the link still opens the chapter.
        assertEquals("Gamma 1", header(Robolectric.buildActivity(MainActivity::class.java, past).setup().get()))
    }

    @Test
    fun linkParserAndVerseRanges() {
        val home = startApp()
        // The reference's book name is matched without regard to case. An unknown book gives null.
        assertEquals("app://www.app.example/library/samplebook/gamma/1.1-3", AppRun.createLocalUrlFromReference("Gamma 1:1-3"))
        assertEquals("app://www.app.example/library/samplebook/delta/2", AppRun.createLocalUrlFromReference("delta 2"))
        assertNull(AppRun.createLocalUrlFromReference("Omega 1:1"))

        // A range link gives the verses in it (3005 and 3006 for verses 2 to 3), the first verse
        // number as sverse, and a reference in book-chapter:verses form.
        val range = AppRun.prepareInternalHashLinkForModal("app://www.app.example/library/samplebook/gamma/2.2-3")
        assertEquals(listOf(3005, 3006), (range["verses"] as ArrayList<*>).map { (it as Verse).id })
        assertEquals(2, range["sverse"])
        assertEquals("Gamma 2:2-3", range["reference"])
        // A #p2 anchor stands for verse 2, here 3002.
        val hash = AppRun.prepareInternalHashLinkForModal("app://www.app.example/library/samplebook/gamma/1#p2")
        assertEquals(listOf(3002), (hash["verses"] as ArrayList<*>).map { (it as Verse).id })
        assertEquals("Gamma 1:2", hash["reference"])
        // A link to a whole chapter yields all of its verses, three for Delta 1.
        val chapter = AppRun.prepareInternalHashLinkForModal("app://www.app.example/library/samplebook/delta/1")
        assertEquals(3, (chapter["verses"] as ArrayList<*>).size)
        assertEquals("Delta 1", chapter["reference"])

        // an insight post's link to a verse is an internal link too, which Main answers
        var post: PGPinsightPost? = null
        ChapterService.getContentsVerse(3010, { post = PGPinsightPost(it.getJSONArray("pgpcinsights").getJSONObject(0), "full_data") }, {})
        waitUntil { post != null }
        // Takes the first href attribute in the post's HTML.
        val href = Regex("href=\"([^\"]+)\"").find(post!!.full_html)!!.groupValues[1]
        assertEquals(MainActivity::class.java.name, home.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href)), 0)?.activityInfo?.name)
        assertEquals("Delta 2:2", AppRun.prepareInternalHashLinkForModal(href)["reference"])

        // a search result hands the place on as extras
        val intent = Intent(home, MainActivity::class.java)
            .putExtra("sub_book", "gamma").putExtra("chapter", 2).putExtra("verse", 3)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The extras place the screen at Gamma 2:3, id 3006.
        assertEquals(3006, MainActivity.searchVerseId)
        assertEquals("Gamma 2", header(main))
    }

    @Test
    fun selectedVerseShowsItsNotesAndIsRecorded() {
        val main = openReading()
        // Lets delayed work after opening run before a verse is selected.
        idle(2100)
        selectVerse(main, 3002)
        // Selecting a verse fills the sliding panel with its reference and notes, tab by tab.
        waitUntil { texts(main.findViewById<View>(R.id.sliding_layout)).contains("Gamma 1:2") }
        main.findViewById<View>(R.id.btn_bottom_view_image).performClick()
        waitUntil { texts(main.findViewById<View>(R.id.bottom_view_content_image)).contains("The River of Light") }
        main.findViewById<View>(R.id.btn_bottom_view_historical).performClick()
        waitUntil { texts(main.findViewById<View>(R.id.bottom_view_content_historical)).contains("Teral") }
        // Selecting the verse also puts it first in the history and in the app status.
        val last = BookmarkService.history.first()!!
        assertEquals("Gamma 1:2", "${last.subBookName} ${last.chapterNumber}:${last.verseNumber}")
        assertEquals(3002, AppStatusService.getAppStatus().autoselector_verse?.id)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapePanelListsTheNotes() {
        val main = openReading()
        idle(2100)
        selectVerse(main, 3005)
        waitUntil { texts(main.findViewById<View>(R.id.sidePanel)).contains("Gamma 2:2") }
        main.findViewById<View>(R.id.btn_bottom_view_insights).performClick()
        waitUntil { texts(main.findViewById<View>(R.id.bottom_view_content_insights)).contains("On Faithfulness") }
    }

    @Test
    fun sharesANoteOfTheVerse() {
        val main = openReading()
        idle(2100)
        selectVerse(main, 3005)
        waitUntil { texts(main.findViewById<View>(R.id.sliding_layout)).contains("Gamma 2:2") }
        main.findViewById<View>(R.id.btn_bottom_view_historical).performClick()
        val list = main.findViewById<RecyclerView>(R.id.bottom_view_content_rv_historical)
        // The historical list fills after a service call, so the wait is needed before its first
        // row is tapped.
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        val speaker = follow(main, HistoryTabSpeakerActivity::class.java)
        shadowOf(speaker).clickMenuItem(R.id.share)
        val chooser = shadowOf(speaker).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent, whose subject is the speaker's name and whose
        // text holds the note.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Corvan", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Corvan speaks to his brothers."))
    }
}
