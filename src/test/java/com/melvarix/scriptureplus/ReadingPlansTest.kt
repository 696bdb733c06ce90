/*
 * Drives the reading plan screens end to end through the app's real activities and the plans
 * service. PlanScreens supplies the shared steps: each test registers a fresh user, joins or
 * starts plans through ReadingPlansService, then opens the plans list and follows the activities
 * it starts. Screen assertions wait on the view texts joined by "|", and the results are checked
 * again on the service with serverPlan. ReadingPlansTest first walks whole jobs (browsing,
 * starting, following, finishing, managing, reminders), then the narrower rules those jobs depend
 * on.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.alarms.ReminderManager
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.service.ReadingPlansService
import com.melvarix.scriptureplus.service.UsersService

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.UUID

/** What the plan screens' tests share: a logged-in user, plans joined on the stand-in, the list screen. */
abstract class PlanScreens : AppTest() {

    /**
     * Titles of plan 1 (topical) and plan 2 (chronological) as the service lists them. Tests find
     * list rows by these titles.
     */
    companion object {
        const val TOPICAL = "Light and Faith"
        const val CHRONO = "Read the Sample Book in 4 days"
    }

    /** A new account, so each test has plans of its own. */
    fun login() {
        var done = false
        // A random address gives each test an account no other test has used. The error callback
        // is empty, so a failed registration leaves done false.
        UsersService.register("Plan", "Reader", "plans-${UUID.randomUUID()}@example.com", "secret1", false, { done = true }, { })
        waitUntil { done }
    }

    /** Joins plan [id] on the stand-in, with the given contents completed. */
    fun join(id: Int, vararg completed: Int) {
        // The body holds plan_completion 0 and one {"id", "c": true} entry per completed content
        // id. For example, join(1, 111, 112) sends [{"id":111,"c":true},{"id":112,"c":true}], and
        // join(2) sends an empty array, which joins the plan with nothing done.
        val body = JsonObject()
        body.addProperty("plan_completion", 0)
        body.add("completions", JsonArray().apply {
            completed.forEach { add(JsonObject().apply { addProperty("id", it); addProperty("c", true) }) }
        })
        var done = false
        ReadingPlansService.setCompletions(id, body, { done = true }, { })
        waitUntil { done }
    }

    fun startOn(id: Int, date: LocalDate) {
        var done = false
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which serverPlan's user_start_at is
        // later compared with.
        ReadingPlansService.updateStartDate(id, date.toString(), { done = true }, { })
        waitUntil { done }
    }

    /** Plan [id] as the stand-in has it for this user now. */
    fun serverPlan(id: Int): Plan {
        var plans: ArrayList<Plan>? = null
        ReadingPlansService.getPlans({ plans = it }, { })
        waitUntil { plans != null }
        // first throws when the user's plans do not include that id.
        return plans!!.first { it.id == id }
    }

    /** The plans list (opened by [from], or launched), once its plans are loaded. */
    fun plansScreen(from: Activity? = null): ReadingPlansActivity {
        val screen = if (from != null) follow(from, ReadingPlansActivity::class.java) else launch(ReadingPlansActivity::class.java)
        // Loading is done once any of the three lists has a row. count gives 0 for a list or
        // adapter that is not there yet, so the sum is safe to take at any moment.
        waitUntil { listOf(R.id.actionList, R.id.listPlansIncompleted, R.id.listPlansCompleted).sumOf { count(screen, it) } > 0 }
        return screen
    }

    fun count(a: Activity, list: Int) = a.findViewById<ListView>(list)?.adapter?.count ?: 0

    /**
     * Titles come in adapter order; every adapter item is cast to Plan.
     */
    fun titles(a: Activity, list: Int) = (0 until count(a, list)).map { (a.findViewById<ListView>(list).adapter.getItem(it) as Plan).title }

    fun tapPlan(a: Activity, list: Int, title: String) {
        val view = a.findViewById<ListView>(list)
        // The title must be listed: indexOf gives -1 otherwise, and getView fails on it.
        val pos = titles(a, list).indexOf(title)
        // The row is built through the adapter and passed to performItemClick. This fires the
        // list's item listener without the row being laid out on screen.
        view.performItemClick(view.adapter.getView(pos, null, view), pos, pos.toLong())
    }

    /** Opens plan [title] from My Plans, on its screen of class [cls]. */
    fun <T : Activity> openMyPlan(title: String, cls: Class<T>): T {
        val plans = plansScreen()
        tapPlan(plans, R.id.listPlansIncompleted, title)
        return follow(plans, cls)
    }

    /**
     * Joining with "|" lets assertions check texts that sit next to each other, such as "Today|1"
     * or "My plans|Explore plans".
     */
    fun shown(a: Activity) = texts(a).joinToString("|")

    /**
     * Waits until the text appears, rather than asserting at once, since screens fill in after
     * service calls return.
     */
    fun shows(a: Activity, text: String) = waitUntil { shown(a).contains(text) }

    /** Taps the OK button of the alert on screen. */
    fun confirm() {
        // Must follow the action that opened the alert, because it taps the most recent dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_success).performClick()
    }
}

/** A phone's height, so the day's lists below the calendar have room. */
@Config(qualifiers = "w411dp-h891dp")
class ReadingPlansTest : PlanScreens() {

    // ---- one test a job

    @Test
    fun browseMyPlansAndExplorePlansFromHome() {
        login()
        // Plan 1 with all four of its items (111, 112, 113, 121) completed is a finished plan, and
        // plan 2 with none is unfinished. Both are joined, so Explore plans is left empty.
        join(1, 111, 112, 113, 121)
        join(2)
        val home = startApp()
        val card = home.findViewById<View>(R.id.cardStudyPlans)
        // The card only gets its listener once Home's data has loaded.
        waitUntil { card.hasOnClickListeners() }
        card.performClick()
        val plans = plansScreen(home)
        // The completed list fills after the other lists, so the wait is needed before its titles
        // are read.
        waitUntil { count(plans, R.id.listPlansCompleted) == 1 }

        assertEquals(listOf(CHRONO), titles(plans, R.id.listPlansIncompleted))
        assertEquals(listOf(TOPICAL), titles(plans, R.id.listPlansCompleted))
        assertEquals(0, count(plans, R.id.actionList))
        assertTrue(shown(plans).contains("My plans|Explore plans"))
        // Completed plans stay hidden until their header lyCompleted is tapped.
        assertFalse(shown(plans).contains(TOPICAL))
        plans.findViewById<View>(R.id.lyCompleted).performClick()
        shows(plans, TOPICAL)
    }

    @Test
    fun readAboutAPlanAndStartIt() {
        login()
        val plans = plansScreen()
        // With nothing joined, both plans are offered under Explore plans, in service order.
        assertEquals(listOf(TOPICAL, CHRONO), titles(plans, R.id.actionList))
        tapPlan(plans, R.id.actionList, CHRONO)
        val about = follow(plans, ReadingPlansAboutActivity::class.java)
        listOf(CHRONO, "4 sections · 15 minutes a day", "One chapter a day", "Sample Author", "Start plan").forEach { assertTrue(it, shown(about).contains(it)) }

        // Starting the plan joins it for the current user and opens its chronological screen.
        about.findViewById<Button>(R.id.plan_continue).performClick()
        follow(about, ReadingPlansDetailsChronoActivity::class.java)
        assertEquals(serverPlan(2).username, UsersService.getCurrentUser()!!.username)
    }

    @Test
    fun followAChronologicalPlanDayByDay() {
        login()
        join(2)
        val details = openMyPlan(CHRONO, ReadingPlansDetailsChronoActivity::class.java)
        shows(details, "Gamma 1:1-3")
        assertTrue(shown(details).contains("Day 1 of 4 · 0 behind"))
        assertTrue(shown(details).contains("Today|1"))

        val days = details.findViewById<RecyclerView>(R.id.calendar_days)
        // Position 1 of the calendar is day 2, whose reading replaces day 1's.
        days.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shows(details, "Gamma 2:1-3")
        // Completing day 2's first required item makes 25, as one of the plan's four required
        // items.
        details.findViewById<ListView>(R.id.contentList).getChildAt(0).findViewById<View>(R.id.imageSelectParent).performClick()
        waitUntil { serverPlan(2).completion == 25 }
        shows(details, " 25% completed")
    }

    @Test
    fun followATopicalPlan() {
        login()
        join(1)
        val details = openMyPlan(TOPICAL, ReadingPlansDetailsTopicalActivity::class.java)
        shows(details, "The light that leads")
        assertTrue(shown(details).contains("Staying faithful"))
        assertTrue(shown(details).contains("0 of 2 sections"))

        val sections = details.findViewById<ExpandableListView>(R.id.expandible_listview)
        // Plan 1 has items 111, 112 and 113 in section 1 and item 121 in section 2. Completing
        // section 1 is therefore 3 of 4 items, which is 75, and 1 of 2 sections.
        sections.getChildAt(0).findViewById<View>(R.id.imageSelectParent).performClick()
        shows(details, "1 of 2 sections")
        assertEquals(75, serverPlan(1).completion)
    }

    @Test
    fun goThroughASectionsContentItems() {
        login()
        join(1)
        val details = openMyPlan(TOPICAL, ReadingPlansDetailsTopicalActivity::class.java)
        shows(details, "The light that leads")
        val sections = details.findViewById<ExpandableListView>(R.id.expandible_listview)
        sections.expandGroup(0)
        shows(details, "Gamma 1:1-3")
        // Opening an item of section 1 starts the gallery at that item's page.
        rows(details).first { it.text == "Gamma 1:1-3" }.performClick()

        val gallery = follow(details, ReadingPlansGalleryTopicalActivity::class.java)
        shows(gallery, "1 of 3 : Scripture")
        gallery.findViewById<View>(R.id.btn_next).performClick()
        shows(gallery, "2 of 3 : KnoWhy")
        gallery.findViewById<View>(R.id.btn_next).performClick()
        shows(gallery, "3 of 3 : Video")
        // By the third page, all three items of section 1 are completed on the service.
        waitUntil { serverPlan(1).completion == 75 }

        // Next on the last page leaves the gallery for the finish screen.
        gallery.findViewById<View>(R.id.btn_next).performClick()
        follow(gallery, ReadingPlansFinishTopicalActivity::class.java)
    }

    @Test
    fun finishAPlanAndOpenARelatedPlan() {
        login()
        // Section 1 is already done, so finishing section 2's single item finishes the plan. Plan
        // 2 is joined so that it can be offered as related.
        join(1, 111, 112, 113)
        join(2)
        // A reminder stored under id 10000 for the topical plan; the finish must remove it.
        ReminderManager().setAlarm(RuntimeEnvironment.getApplication(), 10000, Date(), 8, 0, "Reading reminder", TOPICAL)
        val details = openMyPlan(TOPICAL, ReadingPlansDetailsTopicalActivity::class.java)
        shows(details, "Staying faithful")
        details.findViewById<ExpandableListView>(R.id.expandible_listview).expandGroup(1)
        shows(details, "Gamma 2:1-3")
        rows(details).first { it.text == "Gamma 2:1-3" }.performClick()
        val gallery = follow(details, ReadingPlansGalleryTopicalActivity::class.java)
        shows(gallery, "1 of 1 : Scripture")
        gallery.findViewById<View>(R.id.btn_next).performClick()

        val finish = follow(gallery, ReadingPlansFinishTopicalActivity::class.java)
        shows(finish, "2 of 2 sections")
        assertTrue(shown(finish).contains(" 100% completed"))
        waitUntil { finish.findViewById<ProgressBar>(R.id.progressBar).progress == 100 }
        // Finishing the plan cleared the reminder's stored preference.
        assertNull(AppRun.getPreferenceString("reminder_10000"))
        val related = finish.findViewById<GridView>(R.id.listPlansIncompleted)
        // The grid of related plans holds only plan 2, the joined unfinished plan; tapping it
        // opens its chronological screen.
        waitUntil { related.adapter?.count == 1 }
        assertEquals(View.VISIBLE, finish.findViewById<View>(R.id.relatedPlans).visibility)
        related.performItemClick(related.adapter.getView(0, null, related), 0, 0)
        follow(finish, ReadingPlansDetailsChronoActivity::class.java)
    }

    @Test
    fun manageAPlan() {
        login()
        join(2)
        val details = openMyPlan(CHRONO, ReadingPlansDetailsChronoActivity::class.java)
        shows(details, "Gamma 1:1-3")

        // Each menu action below opens an alert, and confirm accepts it. The service state is
        // awaited before the screen text is checked.
        shadowOf(details).clickMenuItem(R.id.mark_as_completed)
        confirm()
        waitUntil { serverPlan(2).completion == 100 }
        shows(details, " 100% completed")

        shadowOf(details).clickMenuItem(R.id.restart_plan)
        confirm()
        waitUntil { serverPlan(2).completion == 0 }
        shows(details, " 0% completed")

        shadowOf(details).clickMenuItem(R.id.share)
        val share = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The shared text is wrapped in a chooser and carries the plan's summary.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("4 sections, on average 15 minutes per section"))

        // Removing the plan clears its username on the service, closes the details screen and
        // returns to the plans list.
        shadowOf(details).clickMenuItem(R.id.remove_plan)
        confirm()
        waitUntil { details.isFinishing }
        assertEquals("", serverPlan(2).username)
        follow(details, ReadingPlansActivity::class.java)
    }

    @Test
    fun setAStartDateAndADailyReminder() {
        login()
        val plans = plansScreen()
        tapPlan(plans, R.id.actionList, CHRONO)
        val about = follow(plans, ReadingPlansAboutActivity::class.java)
        about.findViewById<Button>(R.id.plan_continue).performClick()
        val details = follow(about, ReadingPlansDetailsChronoActivity::class.java)
        shows(details, "Day 1 of 4")
        shadowOf(details).clickMenuItem(R.id.settings)
        // Plan settings open in a popup window, which is reached through the application's shadow.
        val settings = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView

        settings.findViewById<View>(R.id.lyStartDate).performClick()
        val yesterday = LocalDate.now().minusDays(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months run from 0, hence monthValue - 1.
            updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs the main looper so the picked date is handled before the reminder switch is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        // Turning the reminder on asks for a time; 7:30 gives one alarm repeating every day. The
        // time is also stored as JSON under "reminder_10001" with hour 7.
        settings.findViewById<View>(R.id.swt_reminder).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val alarms = shadowOf(details.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        assertEquals(AlarmManager.INTERVAL_DAY, alarms[0].interval)
        assertEquals(7, JSONObject(AppRun.getPreferenceString("reminder_10001")!!).getInt("hour"))

        // Closing the settings sends the picked start date. The screen then counts from yesterday:
        // day 2 of 4, 1 behind.
        settings.findViewById<View>(R.id.btn_close).performClick()
        waitUntil { serverPlan(2).user_start_at == yesterday.toString() }
        shows(details, "Day 2 of 4 · 1 behind")
    }

    @Test
    fun receiveTheDailyReminder() {
        val app = RuntimeEnvironment.getApplication()
        val now = Calendar.getInstance()
        // Uses a start a minute ago and the current hour and minute, so the time of day has just
        // passed when the alarm is set.
        ReminderManager().setAlarm(app, 10001, Date(System.currentTimeMillis() - 60000), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "Reading reminder", "Time for your reading plan:\n$CHRONO")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // a time of day already gone by rings first tomorrow, not at once
        assertTrue(alarms.scheduledAlarms.single().triggerAtMs > System.currentTimeMillis())
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Gives the fired alarm's receiver time to post its notification.
        settle(100)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Reading reminder", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.contains(CHRONO))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    // ---- the rules they rest on

    @Test
    fun thePlansAreBehindTheLogin() {
        val home = startApp()
        // With no login, the plans screen closes at once and starts the account screen. The
        // return_to extra names the plans screen to come back to.
        val plans = drawer(home, R.id.nav_item_reading_plans, ReadingPlansActivity::class.java)
        assertTrue(plans.isFinishing)
        val account = started(plans, AccountActivity::class.java)
        assertEquals("ReadingPlansActivity", account.getStringExtra("return_to"))
    }

    @Test
    fun aPlanOpensTheScreenOfItsType() {
        login()
        val plans = plansScreen()
        // The same Plan object is given each type in turn; any type outside the five known ones
        // leads back to the plans list.
        val plan = plans.findViewById<ListView>(R.id.actionList).adapter.getItem(0) as Plan
        mapOf(
            "Topical" to ReadingPlansDetailsTopicalActivity::class.java,
            "Chronological" to ReadingPlansDetailsChronoActivity::class.java,
            "Chronological (by week)" to ReadingPlansDetailsChronoActivity::class.java,
            "Chronological Flexible" to ReadingPlansDetailsChronoActivity::class.java,
            "Chronological Flexible (by week)" to ReadingPlansDetailsChronoActivity::class.java,
            "Unknown" to ReadingPlansActivity::class.java
        ).forEach { (type, screen) ->
            plan.type = type
            ReadingPlans().goToPlanTarget(plans, plan)
            started(plans, screen) // times out unless the plan opened that screen
        }
    }

    @Test
    fun onlyAJoinedPlanCanBeRated() {
        // Only plan 2 is joined, so plan 1's about screen shows its rating read-only.
        login()
        join(2)
        val plans = plansScreen()
        tapPlan(plans, R.id.actionList, TOPICAL)
        val explore = follow(plans, ReadingPlansAboutActivity::class.java)
        assertTrue(explore.findViewById<RatingBar>(R.id.plan_rating).isIndicator)

        tapPlan(plans, R.id.listPlansIncompleted, CHRONO)
        val details = follow(plans, ReadingPlansDetailsChronoActivity::class.java)
        shows(details, "Gamma 1:1-3")
        // The info menu of a joined plan opens the same about screen, now offering to continue the
        // plan with an editable rating.
        shadowOf(details).clickMenuItem(R.id.info)
        val about = follow(details, ReadingPlansAboutActivity::class.java)
        assertTrue(shown(about).contains("Continue plan"))
        val rating = about.findViewById<RatingBar>(R.id.plan_rating)
        assertFalse(rating.isIndicator)
        rating.rating = 4f
        // Setting 4 stars is sent to the service as the user's own rating.
        waitUntil { serverPlan(2).rating_user == 4 }
    }

    @Test
    fun everyKindOfContentHasItsPage() {
        login()
        join(2)
        val details = openMyPlan(CHRONO, ReadingPlansDetailsChronoActivity::class.java)
        shows(details, "Gamma 1:1-3")
        val days = details.findViewById<RecyclerView>(R.id.calendar_days)
        val kinds = mutableListOf<String>()
        // Each of the four days has one group whose first item has two gallery pages, which gives
        // 8 content kinds.
        for (day in 0 until 4) {
            days.findViewHolderForAdapterPosition(day)!!.itemView.performClick()
            details.findViewById<ExpandableListView>(R.id.expandable_list_view).expandGroup(0)
            waitUntil { rows(details).size == 2 }
            rows(details)[0].performClick()
            val gallery = follow(details, ReadingPlansGalleryChronoActivity::class.java)
            for (page in 1..2) {
                waitUntil { shown(gallery).contains("$page of 2 : ") }
                // The kind is the text after "n of 2 : ", which is taken to end the joined texts.
                kinds.add(shown(gallery).substringAfter("$page of 2 : "))
                gallery.findViewById<View>(R.id.btn_next).performClick()
            }
        }
        // Plan 1 is joined here, after the chronological pass, so the plans list opened next shows
        // it under My Plans.
        join(1)
        val topical = openMyPlan(TOPICAL, ReadingPlansDetailsTopicalActivity::class.java)
        shows(topical, "Staying faithful")
        topical.findViewById<ExpandableListView>(R.id.expandible_listview).expandGroup(1)
        waitUntil { rows(topical).size == 2 }
        (rows(topical)[1].parent.parent as ExpandableListView).expandGroup(1)
        waitUntil { rows(topical, R.id.rowThirdText).size == 3 }
        rows(topical, R.id.rowThirdText)[0].performClick()
        val gallery = follow(topical, ReadingPlansGalleryTopicalActivity::class.java)
        for (page in 1..3) {
            waitUntil { shown(gallery).contains("$page of 3 : ") }
            kinds.add(shown(gallery).substringAfter("$page of 3 : "))
            gallery.findViewById<View>(R.id.btn_next).performClick()
        }
        assertEquals(listOf("People", "Text", "Text", "Text", "Insights", "Evidence", "Image", "Video", "Commentary", "Quote", "Image"), kinds)
    }

    /** The item rows of the plan's expandable lists. */
    private fun rows(a: Activity, id: Int = R.id.rowSecondText): List<TextView> {
        // A depth-first walk of the whole window, so rows come in child order, including rows of
        // nested lists.
        fun find(v: View): List<TextView> = when {
            v is TextView && v.id == id -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        return find(a.window.decorView)
    }
}
