/*
 * Handles loaded plan sections: it dismisses the spinner, stores the sections in the activity's
 * companion, loads the chart image, picks the plan's start date and builds the month and day
 * calendar strips with their adapters. Tapping a month scrolls the day strip to it, and tapping a
 * day centers its month and the day itself. Plan data is read from the companion plan, which must
 * be set before this runs. It ends by selecting the current day and refreshing the percentage.
 */
package com.melvarix.scriptureplus

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.adapter.reading_plan.CalendarRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.reading_plan.CalendarDay
import com.melvarix.scriptureplus.models.reading_plan.CalendarMonth
import com.melvarix.scriptureplus.models.reading_plan.PlanSections
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.NoSuchElementException

class PlanSectionsLoadedAction(private val loading: CustomSVProgressHUD, private val activity: ReadingPlansDetailsChronoActivity) : (PlanSections) -> Unit {
    override fun invoke(ps: PlanSections) {
        loading.dismiss()
        ReadingPlansDetailsChronoActivity.planSections = ps
        activity.actionBarTitle.text = ReadingPlansDetailsChronoActivity.planSections?.title

        // The screen width in pixels sizes the chart image request below.
        val displayMetrics = DisplayMetrics()
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Any exception while loading the chart image, such as a null planImage hitting !!, is
        // swallowed so the calendar is still built.
        try {
            Glide.with(Application.instance.baseContext)
                .load(ReadingPlansDetailsChronoActivity.plan?.getURLOfChartPlanImage("l"))
                .centerInside()
                .placeholder(R.drawable.image_loading)
                .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                .into(activity.planImage!!)
        } catch (ignored: Exception) {
        }

        val calendarToJour = Calendar.getInstance()
        val currentDate = SimpleDateFormat(
            "yyyy-MM-dd",
            Locale.getDefault()
        ).format(Date())
        // Today's date in yyyy-MM-dd form is the default, and the branches below replace it when
        // the plan carries a date.
        activity.startDate = currentDate

        // In the event start_at is null, we'll use user_created_at as a sort of fallback.
        if (ReadingPlansDetailsChronoActivity.plan?.type == "Chronological") {
            // Chronological plans try user_start_at, then start_at, then user_created_at, and a
            // null or empty value falls through to the next. Today stays if all three are empty.
            if (ReadingPlansDetailsChronoActivity.plan?.user_start_at.isNullOrEmpty()) {
                if (ReadingPlansDetailsChronoActivity.plan?.start_at.isNullOrEmpty()) {
                    if (ReadingPlansDetailsChronoActivity.plan?.user_created_at.isNullOrEmpty()) {
                        // Leave it as the current date
                    } else {
                        activity.startDate = ReadingPlansDetailsChronoActivity.plan?.user_created_at!!
                    }
                } else {
                    activity.startDate = ReadingPlansDetailsChronoActivity.plan?.start_at!!
                }
            } else {
                activity.startDate = ReadingPlansDetailsChronoActivity.plan?.user_start_at!!
            }
        } else {
            // Other plan types skip start_at and try user_start_at, then user_created_at, then
            // today.
            if (ReadingPlansDetailsChronoActivity.plan?.user_start_at.isNullOrEmpty()) {
                if (ReadingPlansDetailsChronoActivity.plan?.user_created_at.isNullOrEmpty()) {
                    // Leave it as the current date
                } else {
                    activity.startDate = ReadingPlansDetailsChronoActivity.plan?.user_created_at!!
                }
            } else {
                activity.startDate = ReadingPlansDetailsChronoActivity.plan?.user_start_at!!
            }
        }

        // The chosen string must begin with a yyyy-MM-dd date, or parse throws ParseException;
        // calendarToJour then holds the plan's start.
        calendarToJour.time =
            SimpleDateFormat(
                "yyyy-MM-dd",
                Locale.getDefault()
            ).parse(activity.startDate)!!
        // Fresh lists replace the old ones before preparation runs, and the adapters below receive
        // these same list objects.
        activity.monthNames = ArrayList()
        activity.monthDays = ArrayList()
        // Weekly plans go through prepareWeek and the others through prepareDays, both given the
        // start-date calendar and a calendar set to now.
        if (activity.isWeeklyPlan()) {
            val calendarWeek = Calendar.getInstance()
            activity.prepareWeek(calendarToJour, calendarWeek)

        } else {
            val calendarToDay = Calendar.getInstance()
            activity.prepareDays(calendarToJour, calendarToDay)
        }

        activity.adapterMont = CalendarRecyclerView(
            activity,
            R.layout.template_recyclerview_calendar_month,
            activity.monthNames,
            object : CalendarRecyclerView.OnItemClickListener {
                override fun onItemClicked(item: ListData) {
                    val month = item.model as CalendarMonth
                    // startDay is used as an item position in the day strip.
                    val index: Int = month.startDay
                    val visibleItemPosition: Int = activity.horizontalLayoutManagerDay!!
                        .findFirstVisibleItemPosition()
                    // When the first visible day is more than 40 positions from the target, the
                    // strip first jumps to 40 away so the smooth scroll stays short. With visible
                    // 5 and index 120 it jumps to 80, then scrolls to 120.
                    if (visibleItemPosition < index - 40) {
                        activity.horizontalLayoutManagerDay?.scrollToPosition(index - 40)
                    } else if (visibleItemPosition > index + 40) {
                        activity.horizontalLayoutManagerDay?.scrollToPosition(index + 40)
                    }
                    // SNAP_TO_START ends the scroll with the target day at the start edge of the
                    // strip.
                    val smoothScroller: RecyclerView.SmoothScroller =
                        object : LinearSmoothScroller(ReadingPlansDetailsChronoActivity.instance) {
                            override fun getHorizontalSnapPreference(): Int {
                                return SNAP_TO_START
                            }
                        }
                    smoothScroller.targetPosition = index
                    activity.horizontalLayoutManagerDay?.startSmoothScroll(smoothScroller)
                    activity.centerMonth(activity.monthNames.indexOf(item))
                }
            },
            "month"
        )

        // Weekly plans use the week template and the "week" mode string, and others use the day
        // template and "day".
        val layout = if (activity.isWeeklyPlan()) R.layout.template_recyclerview_calendar_week else R.layout.template_recyclerview_calendar_day
        activity.adapterDay = CalendarRecyclerView(
            activity,
            layout,
            activity.monthDays,
            object : CalendarRecyclerView.OnItemClickListener {
                override fun onItemClicked(item: ListData) {
                    val day = item.model as CalendarDay
                    // Finds the month whose key matches the tapped day's monthKey, centers both
                    // strips and remembers the day's position. A day with no matching month throws
                    // NoSuchElementException.
                    for (listData in activity.monthNames) {
                        val calendarMonth = listData.model as CalendarMonth
                        if (calendarMonth.key == day.monthKey) {
                            activity.centerMonth(activity.monthNames.indexOf(listData))
                            val positionDay: Int = activity.monthDays.indexOf(item)
                            activity.centerDay(positionDay)
                            activity.lastDayPositionSelected = positionDay
                            return
                        }
                    }
                    throw NoSuchElementException("Collection contains no element matching the predicate.")
                }
            },
            if (activity.isWeeklyPlan()) "week" else "day"
        )
        activity.dataListDay?.adapter = activity.adapterDay
        activity.dataListMonth?.adapter = activity.adapterMont

        // Selects the day at currentDayPosition, then refreshes the completion percentage.
        activity.currentDay(activity.currentDayPosition)
        activity.updatePercentage()
    }
}
