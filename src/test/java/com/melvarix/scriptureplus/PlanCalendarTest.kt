/*
 * Checks the chronological plan screen against dates worked out from today. Each test registers a
 * fresh user with login, joins plan 2 with join, and may move its start date with startOn before
 * opening the plan, because the screen reads the start date and completions when it loads.
 * Assertions wait on the joined view texts from shown. Completion is checked on screen and also on
 * the plans service, with sections fetching the plan's sections to see which items are marked
 * completed.
 */
package com.melvarix.scriptureplus

import android.view.View
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView

import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.reading_plan.PlanSections
import com.melvarix.scriptureplus.service.ReadingPlansService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/** The chronological calendar's rules: days and weeks counted from the start date, completion, catch-up. */
@Config(qualifiers = "w411dp-h891dp")
class PlanCalendarTest : PlanScreens() {

    /**
     * Formats a date the way the calendar cells label it. For example, the fifth of March becomes
     * "Mar 5" in an English locale. It uses the default locale so the text compares equal to what
     * the screen builds.
     */
    private fun short(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))

    @Test
    fun theDaysCountFromTheStartDate() {
        login()
        join(2)
        // Starting yesterday makes today day 2; nothing is completed, so day 1 counts as 1 behind.
        val start = LocalDate.now().minusDays(1)
        startOn(2, start)
        val details = openMyPlan(CHRONO, ReadingPlansDetailsChronoActivity::class.java)
        shows(details, "Day 2 of 4 · 1 behind")
        // Each calendar cell gives its date label and then its day number, and today's cell reads
        // "Today" in place of its date. Starting yesterday gives start|1, Today|2, start+2|3,
        // start+3|4.
        assertTrue(shown(details).contains("${short(start)}|1|Today|2|${short(start.plusDays(2))}|3|${short(start.plusDays(3))}|4"))
        assertTrue(shown(details).contains("Gamma 2:1-3"))
    }

    @Test
    fun aPlanAcrossTwoMonthsShowsBoth() {
        login()
        join(2)
        // Two days before the first of this month, so days 1 and 2 fall in the previous month and
        // days 3 and 4 fall in this one. Both month names must therefore head the calendar.
        val start = LocalDate.now().withDayOfMonth(1).minusDays(2)
        startOn(2, start)
        val details = openMyPlan(CHRONO, ReadingPlansDetailsChronoActivity::class.java)
        val month = { d: LocalDate -> d.month.getDisplayName(TextStyle.FULL, Locale.getDefault()) }
        shows(details, "${month(start)}|${month(start.plusDays(2))}|")
        assertTrue(shown(details).contains("${short(start)}|1|${short(start.plusDays(1))}|2|"))
    }

    @Test
    fun aWeeklyPlanCountsWeeks() {
        login()
        join(2)
        val plans = plansScreen()
        val plan = plans.findViewById<ListView>(R.id.listPlansIncompleted).adapter.getItem(0) as Plan
        // Only this loaded Plan object gets the weekly type, and goToPlanTarget routes with it.
        // Nothing is sent to the service. Without startOn the plan starts today, so this is week 1
        // of 4.
        plan.type = "Chronological (by week)"
        ReadingPlans().goToPlanTarget(plans, plan)
        val details = follow(plans, ReadingPlansDetailsChronoActivity::class.java)
        shows(details, "Week 1 of 4 · 0 behind")
        val today = LocalDate.now()
        // A week cell shows its first and last day: week 1 runs from today to today+6, and week 2
        // from today+7 to today+13.
        assertTrue(shown(details).contains("Week|1|${short(today)}|${short(today.plusDays(6))}|Week|2|${short(today.plusDays(7))}|${short(today.plusDays(13))}"))
        assertEquals("Day 1", details.findViewById<TextView>(R.id.titleSection).text.toString())
    }

    @Test
    fun onlyRequiredItemsCountTowardsCompletion() {
        login()
        join(2)
        val details = openMyPlan(CHRONO, ReadingPlansDetailsChronoActivity::class.java)
        shows(details, "Explore further")
        // Tapping the first group of the expandable list marks its items. The wait then confirms
        // on the service that every non-required item of section 0 is completed.
        details.findViewById<ExpandableListView>(R.id.expandable_list_view).getChildAt(0).findViewById<View>(R.id.imageSelectParent).performClick()
        waitUntil { sections(2).sections[0].content.filter { !it.required }.all { it.completed } }
        // Those items are not required, so the percentage stays at 0.
        shows(details, " 0% completed")

        // Completing the first required item of the day's list moves both the screen and the
        // service to 25.
        details.findViewById<ListView>(R.id.contentList).getChildAt(0).findViewById<View>(R.id.imageSelectParent).performClick()
        shows(details, " 25% completed")
        assertEquals(25, serverPlan(2).completion)
    }

    @Test
    fun catchingUpCompletesTheDaysBeforeToday() {
        login()
        join(2)
        // A start two days back puts today at day 3, with days 1 and 2 uncompleted, hence 2
        // behind.
        startOn(2, LocalDate.now().minusDays(2))
        val details = openMyPlan(CHRONO, ReadingPlansDetailsChronoActivity::class.java)
        shows(details, "Day 3 of 4 · 2 behind")
        shadowOf(details).clickMenuItem(R.id.catch_me_up)
        // Catch-up asks for confirmation first; confirm taps the dialog's OK.
        confirm()
        shows(details, "Day 3 of 4 · 0 behind")
        assertTrue(shown(details).contains(" 50% completed"))
        // Catch-up completes every item of the two days before today, which is 2 of 4 sections and
        // 50%. Today and the later day stay open.
        val done = sections(2).sections.map { s -> s.content.all { it.completed } }
        assertEquals(listOf(true, true, false, false), done)
    }

    /**
     * Fetches the plan's sections from the service and waits for them. The error callback does
     * nothing, so a failing call leaves sections null and the wait never succeeds.
     */
    private fun sections(id: Int): PlanSections {
        var sections: PlanSections? = null
        ReadingPlansService.getSections(id, { sections = it }, { })
        waitUntil { sections != null }
        return sections!!
    }
}
