/*
 * Drives the search screen under Robolectric. Each test opens it with openSearch, types a query
 * with type or submits it with search, then reads or clicks the result ListViews through labels,
 * click and openResult. With fromMain set, openSearch stores the Main screen in the main field,
 * which the chapter and verse tests later resume or read. Without it, main stays null and the
 * search menu item is clicked on Home. Results load asynchronously, so checks after a search wait
 * through waitUntil, mostly until the results layout is visible.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.search.Verse
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.ReadingPlansService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J17-J19: search from the header's search item, on the stand-in's data. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest : AppTest() {

    /** The header's search item, from Home or (through Home's "Study the scriptures" card) from Main. */
    private fun openSearch(fromMain: Boolean = false): SearchActivity {
        // Home is where both routes start; when fromMain is false, Home also receives the menu
        // click.
        val home = startApp()
        if (fromMain) home.findViewById<View>(R.id.cardStudyScriptures).let { card ->
            waitUntil { card.hasOnClickListeners() } // set once Home's data has arrived
            card.performClick()
            // The study card leads through SplashMainActivity to MainActivity, so two follow calls
            // are chained and the outer one expects Main from the splash screen.
            main = follow(follow(home, SplashMainActivity::class.java), MainActivity::class.java)
        }
        // main is non-null here only when fromMain was true in this same test, because JUnit
        // builds a fresh test instance for each test method.
        val screen = main ?: home
        // clickMenuItem fires the options-menu item the way a user tap would, so the screen's own
        // menu handling decides what is started.
        shadowOf(screen).clickMenuItem(R.id.search)
        return follow(screen, SearchActivity::class.java)
    }

    /**
     * Set only by openSearch(fromMain = true); any test that dereferences it with !! must have
     * opened search that way.
     */
    private var main: MainActivity? = null

    /** Types into the search box (which has the focus, as after the user's tap). */
    private fun type(s: SearchActivity, text: String) {
        val input = s.findViewById<EditText>(R.id.inputSearch)
        // Focus is set both on the view and on the shadow activity, so code that reads the
        // activity's current focus finds the search box.
        input.requestFocus()
        shadowOf(s).setCurrentFocus(input)
        // setText runs the box's text watchers, so suggestions and the disclaimer react without
        // the search key; an empty string is how the disclaimer test clears the box.
        input.setText(text)
    }

    /** Types [q] and presses the keyboard's search key; waits until the results are shown. */
    private fun search(s: SearchActivity, q: String) {
        type(s, q)
        // onEditorAction with IME_ACTION_SEARCH runs the box's editor-action listener as the
        // keyboard's search key would.
        s.findViewById<EditText>(R.id.inputSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The results layout turning visible is the signal that the asynchronous search has
        // finished.
        waitUntil { s.findViewById<View>(R.id.ly_search_results).visibility == View.VISIBLE }
    }

    /**
     * Casts each adapter item to ListData and keeps its label in adapter order; a list holding
     * other item types would throw ClassCastException.
     */
    private fun labels(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as ListData).label }

    private fun click(list: ListView, pos: Int) {
        // getView builds the row for pos, so the click listener gets a real view even if the
        // ListView never laid that row out; the position also serves as the row id.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
    }

    private fun list(a: Activity, id: Int) = a.findViewById<ListView>(id)

    /** Opens a row of a result list and follows to the detail screen of class [cls] it starts. */
    private fun <T : Activity> openResult(s: SearchActivity, listId: Int, cls: Class<T>, pos: Int = 0): T {
        click(list(s, listId), pos)
        return follow(s, cls)
    }

    @Test
    fun chapterSuggestionOpensThatChapterInMain() {
        // Search must be opened from Main because this test resumes Main afterwards.
        val s = openSearch(fromMain = true)
        type(s, "delta")
        val suggestions = list(s, R.id.ngrams_list)
        assertEquals(View.VISIBLE, suggestions.visibility)
        // Only the first two suggestions are checked, so more may follow them.
        assertEquals(listOf("Delta 1", "Delta 2"), labels(suggestions).take(2))
        // Row 1 is labelled "Delta 2", and the assertions below expect selectedChapter 1 for it.
        click(suggestions, 1)
        // Picking a chapter finishes search instead of starting a screen; the choice travels
        // through AppStatusService's shared fields.
        assertTrue(s.isFinishing)
        assertEquals("delta", AppStatusService.selectedSubBook!!.lds_org)
        assertEquals(1, AppStatusService.selectedChapter)
        // back in Main, which shows that chapter
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main!!)
        waitUntil { main!!.findViewById<Button>(R.id.btn_volume).text.toString() == "Delta 2" }
    }

    @Test
    fun ngramSuggestionRunsTheSearchAnEmptyQueryKeepsTheDisclaimer() {
        val s = openSearch()
        val disclaimer = s.findViewById<TextView>(R.id.txt_search_disclaimer)
        assertEquals("Results from Sample Book of Records, BMC version", disclaimer.text.toString())
        type(s, "corv")
        val suggestions = list(s, R.id.ngrams_list)
        assertEquals("Corvan", labels(suggestions)[0])
        // Tapping a suggestion copies its label into the box and runs the search, so the test
        // waits for results without pressing the search key.
        click(suggestions, 0)
        waitUntil { s.findViewById<View>(R.id.ly_search_results).visibility == View.VISIBLE }
        assertEquals("Corvan", s.findViewById<EditText>(R.id.inputSearch).text.toString())
        assertTrue(texts(s).contains("Scriptures (2)"))
        assertEquals(View.GONE, disclaimer.visibility)

        // clearing the box brings the disclaimer back; searching for nothing leaves it there
        type(s, "")
        assertEquals(View.VISIBLE, disclaimer.visibility)
        assertEquals(View.GONE, s.findViewById<View>(R.id.ly_search_results).visibility)
        assertEquals(View.GONE, suggestions.visibility)
        // Submitting the empty box disables the suggestion list while the action runs. The list
        // becoming enabled again is used as the end signal before checking that the disclaimer and
        // hidden results did not change.
        s.findViewById<EditText>(R.id.inputSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertFalse(suggestions.isEnabled)
        waitUntil { suggestions.isEnabled }
        assertEquals(View.VISIBLE, disclaimer.visibility)
        assertEquals(View.GONE, s.findViewById<View>(R.id.ly_search_results).visibility)
    }

    @Test
    fun searchShowsTheFiveGroupsWithTheirCounts() {
        val s = openSearch()
        search(s, "Corvan")
        val shown = texts(s)
        // Corvan matches in all five groups. Each label with its count is looked up in the shown
        // text, and a failure message lists everything that was shown.
        for (group in listOf("Scriptures (2)", "Media (2)", "Insights (1)", "Historical setting (1)", "Reading plans (1)"))
            assertTrue("$group in $shown", shown.contains(group))
        assertTrue(shown.contains("Delta 1:2"))
        assertTrue(shown.contains("The River of Light"))
    }

    @Test
    fun moreLoadsTheNextPage() {
        val s = openSearch()
        search(s, "light")
        val verses = list(s, R.id.result_verse_list)
        assertTrue(texts(s).contains("Scriptures (6)"))
        // The group reports six matches but the list holds five rows, so the first page holds five
        // and the more link is shown.
        assertEquals(5, verses.adapter.count)
        val more = s.findViewById<TextView>(R.id.result_verse_list_more)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        // The next page is added to the same adapter, so the count grows from five to six and the
        // link hides once every match is loaded.
        waitUntil { verses.adapter.count == 6 }
        assertEquals(View.GONE, more.visibility)
        // a group that fits its first page offers no more
        assertTrue(texts(s).contains("Insights (4)"))
        assertEquals(View.GONE, s.findViewById<View>(R.id.result_verse_insight_more).visibility)
    }

    @Test
    fun verseResultOpensThePopupAndGoesToMainAtThatVerse() {
        val s = openSearch(fromMain = true)
        search(s, "Corvan")
        click(list(s, R.id.result_verse_list), 1)
        // A verse row opens a popup window, not a new screen, so the application's latest popup is
        // read through its shadow.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        assertTrue(texts(popup.contentView).any { it.contains("Corvan hid the records in the wilderness") })
        popup.contentView.findViewById<TextView>(R.id.reference).performClick()
        // Tapping the reference records search as the verse referrer before Main is started.
        assertEquals("search", AppRun.getPreferenceString("verseReferrer"))
        val intent = started(s, MainActivity::class.java)
        assertEquals("delta", intent.getStringExtra("sub_book"))
        assertEquals(1, intent.getIntExtra("chapter", 0))
        assertEquals(2, intent.getIntExtra("verse", 0))
        // Launching Main from the captured intent checks that the screen actually shows the
        // chapter named by the extras.
        val m = launch(MainActivity::class.java, intent)
        waitUntil { m.findViewById<Button>(R.id.btn_volume).text.toString() == "Delta 1" }
    }

    @Test
    fun verseNotLocalIsDownloadedThenShown() {
        val s = openSearch()
        search(s, "river")
        // a verse of the other volume, whose verses the first sync did not download
        val verses = list(s, R.id.result_verse_list)
        // Takes the first row whose Verse is in volume 1; first throws if the search returned no
        // such row.
        val row = (0 until verses.adapter.count).first { ((verses.adapter.getItem(it) as ListData).model as Verse).volume_id == 1 }
        click(verses, row)
        // The popup only appears after the verse has been fetched, so the test waits for it
        // instead of reading it right after the click.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(texts(popup.contentView).any { it.contains("river") })
    }

    @Test
    fun eachResultKindOpensItsDetailScreen() {
        val s = openSearch()
        search(s, "Corvan")
        // Both media results share one list: row 0 opens the image screen and row 1 the video
        // screen.
        val image = openResult(s, R.id.result_media_list, SearchDetailImageActivity::class.java, 0)
        assertTrue(texts(image).contains("The River of Light"))
        val video = openResult(s, R.id.result_media_list, SearchDetailVideoActivity::class.java, 1)
        assertTrue(texts(video).contains("The Covenant at the Altar"))
        val insight = openResult(s, R.id.result_insight_list, SearchDetailInsightActivity::class.java)
        assertTrue(texts(insight).contains("Why Did Corvan Keep a Record?"))
        // The Corvan result in the historical setting list opens the speaker screen, while the
        // river result below opens the place screen, so one list leads to two detail classes.
        val speaker = openResult(s, R.id.result_historical_setting_list, SearchDetailSpeakerActivity::class.java)
        assertTrue(texts(speaker).contains("Corvan"))
        val plan = openResult(s, R.id.result_reading_plan_list, SearchDetailReadingPlanActivity::class.java)
        waitUntil { texts(plan).contains("Light and Faith") }

        // A second search on the same screen replaces the results before the historical setting
        // list is read again.
        search(s, "river")
        val place = openResult(s, R.id.result_historical_setting_list, SearchDetailHistoricalSettingActivity::class.java)
        assertTrue(texts(place).contains("River Ford"))
    }

    @Test
    fun planDetailStartsThePlanAndThenTakesARating() {
        val s = openSearch()
        search(s, "Corvan")
        val detail = openResult(s, R.id.result_reading_plan_list, SearchDetailReadingPlanActivity::class.java)
        val start = detail.findViewById<Button>(R.id.plan_continue)
        // "Start plan" appears once the plan's status has loaded; while the plan is not started,
        // the rating bar is only an indicator.
        waitUntil { start.text.toString() == "Start plan" }
        assertTrue(detail.findViewById<RatingBar>(R.id.plan_rating).isIndicator)
        start.performClick()
        val plan = started(detail, ReadingPlansDetailsTopicalActivity::class.java)
        // plan_id 1 is the plan whose user rating is read back at the end.
        assertEquals(1, plan.getIntExtra("plan_id", 0))

        // once started, the detail screen goes on to the plan and its rating bar takes the user's rating
        val again = openResult(s, R.id.result_reading_plan_list, SearchDetailReadingPlanActivity::class.java)
        started(again, ReadingPlansDetailsTopicalActivity::class.java)
        val bar = again.findViewById<RatingBar>(R.id.plan_rating)
        assertFalse(bar.isIndicator)
        // Setting rating in code fires the bar's change listener, which is expected to save 4 for
        // plan 1.
        bar.rating = 4f
        var rating = 0
        var asking = false
        // getPlans answers through callbacks. The asking flag keeps at most one request open while
        // waitUntil polls, and either callback clears it, so a failed request is sent again on the
        // next poll.
        waitUntil {
            if (!asking) {
                asking = true
                ReadingPlansService.getPlans({ plans -> rating = plans.first { it.id == 1 }.rating_user; asking = false }, { asking = false })
            }
            rating == 4
        }
    }
}
