/*
 * Shows one chronological reading plan as a horizontal calendar of days or weeks, with a month
 * strip above it and the selected entry's readings below. loadSections fetches the plan's
 * sections, turns each section in order into one calendar entry counted from the user's start
 * date, and selects the entry holding today, or the first entry when none does. Day plans and week
 * plans differ only in step size, layout and labels. Selecting an entry rebuilds the two reading
 * lists, whose items open the gallery screen or toggle completion. Completion changes are written
 * into the shared planSections first and then sent to ReadingPlansService, with a full reload if
 * the request fails.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.adapter.reading_plan.CalendarRecyclerView
import com.melvarix.scriptureplus.adapter.reading_plan.ListContent
import com.melvarix.scriptureplus.adapter.reading_plan.expandable_list.ThreeLevelList
import com.melvarix.scriptureplus.alarms.ReminderManager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.Share
import com.melvarix.scriptureplus.commons.CenterSmoothHorizontalScroller
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.modal.ReadingPlanSettingsWindow
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.reading_plan.CalendarDay
import com.melvarix.scriptureplus.models.reading_plan.CalendarMonth
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.reading_plan.PlanSections
import com.melvarix.scriptureplus.models.reading_plan.Section
import com.melvarix.scriptureplus.models.reading_plan.SectionContents
import com.melvarix.scriptureplus.service.ReadingPlansService

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class ReadingPlansDetailsChronoActivity : ApplicationAppCompatActivityWithActionBar() {
    /**
     * One entry per plan section, in section order, so an index here is also an index into
     * planSections.sections; each model is a CalendarDay.
     */
    var monthDays = ArrayList<ListData>()
    /**
     * One entry per distinct year and short-month key, in the order first met while building
     * monthDays; each model is a CalendarMonth.
     */
    var monthNames = ArrayList<ListData>()
    /**
     * Both adapters are recreated on every loadSections, and only the latest ones are bound to
     * dataListMonth and dataListDay.
     */
    var adapterMont: CalendarRecyclerView?=null
    var adapterDay: CalendarRecyclerView?=null
    private var horizontalLayoutManagerMonth: LinearLayoutManager?=null
    var horizontalLayoutManagerDay: LinearLayoutManager?=null
    var dataListMonth: RecyclerView?=null
    var dataListDay: RecyclerView?=null
    /**
     * Index of the entry on today's date, or of the week containing now, and 0 when none matches;
     * catchMeUp and updatePercentage treat every section before it as due.
     */
    var currentDayPosition: Int =0
    /**
     * yyyy-MM-dd text of the calendar start, set by loadSections and handed to the settings
     * window.
     */
    var startDate: String =""
    var planImage: ImageView?=null
    private var percentComplete: TextView?=null
    private var nInfoSections: TextView?=null
    /**
     * Set only when the user taps a day, so onResume re-centers on that entry if it is still the
     * selected one.
     */
    var lastDayPositionSelected: Int?=null
    /**
     * When true, the first content of the selected section opens automatically, once, after
     * sections load.
     */
    private var getInFromHome: Boolean = false
    companion object {
        /**
         * Companion fields outlive this instance and are shared by all instances; instance is
         * overwritten by each onCreate.
         */
        var plan: Plan? = null
        var planSections: PlanSections?=null
        lateinit var instance: ReadingPlansDetailsChronoActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_plans_chrono_details)

        // The flag is read only when the extra exists, otherwise it stays false.
        if(intent.getSerializableExtra("get_in") != null) {
           getInFromHome =  intent.getBooleanExtra("get_in", false)
        }

        ReadingPlansDetailsChronoActivity.instance = this
        actionBarTitle.text = ""

        // A missing plan shows an alert that finishes on OK, but the rest of setup still runs.
        if(intent.getSerializableExtra("plan") != null) {
            plan = intent.getSerializableExtra("plan") as Plan
        } else {
            val alert = CustomAlert(this, "Error", resources.getString(R.string.syncError))
            alert.setButtonOK(resources.getString(R.string.try_again)) {
                finish()
            }
            alert.show()
        }

        // Components
        nInfoSections = findViewById(R.id.n_info_sections)
        percentComplete = findViewById(R.id.percent_complete)
        planImage = findViewById(R.id.plan_image)
        dataListMonth = findViewById(R.id.calendar_months)
        dataListDay = findViewById(R.id.calendar_days)

        expandableListView = findViewById(R.id.expandable_list_view)

        // Both lists share this empty adapter until loadSections installs the real ones.
        val adapter = CalendarRecyclerView(this@ReadingPlansDetailsChronoActivity, R.layout.template_recyclerview_calendar_month, ArrayList<ListData>(), CalendarRecyclerView.OnItemClickListener { view, position ->

        }, "")

        horizontalLayoutManagerMonth = LinearLayoutManager(this@ReadingPlansDetailsChronoActivity)
        horizontalLayoutManagerMonth!!.orientation = LinearLayoutManager.HORIZONTAL
        horizontalLayoutManagerDay = LinearLayoutManager(this@ReadingPlansDetailsChronoActivity)
        horizontalLayoutManagerDay!!.orientation = LinearLayoutManager.HORIZONTAL

        dataListMonth?.layoutManager = horizontalLayoutManagerMonth
        dataListMonth?.adapter = adapter

        dataListDay?.layoutManager = horizontalLayoutManagerDay
        dataListDay?.adapter = adapter

        // The layout managers must exist before the load completes, because currentDay reads and
        // scrolls horizontalLayoutManagerDay.
        loadSections()
    }

    override fun onResume() {
        super.onResume()

        // Refreshes counts and list rows on return without refetching, so completion flags changed
        // elsewhere in planSections show up here.
        updatePercentage()
        updateList()

        if(lastDayPositionSelected != null) {
            if(monthDays[lastDayPositionSelected!!].selected) {
                centerDay(lastDayPositionSelected!!)
            }
        }

        // Whitespace is stripped for the screen names, e.g. "Chronological (by week)" becomes
        // "Chronological(byweek)".
        val type = plan?.type?.replace("\\s+".toRegex(), "")
        FirebaseEvent.currentScreen(this, "Reading Plans Detail " + type + " View", "ReadingPlansDetail" + type + "View", null)
    }

    private fun updateList() {
        expandableAdapter?.notifyDataSetChanged()
        adapterDay?.notifyDataSetChanged()
        listContentAdapter?.notifyDataSetChanged()
    }

    /**
     * Reuses this activity for a new plan: the plan and the get_in flag are replaced and
     * everything is reloaded.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent?.getSerializableExtra("plan") != null) {
            plan = intent.getSerializableExtra("plan") as Plan
            getInFromHome = intent.getBooleanExtra("get_in", false)
            loadSections()
        } else {
            val alert = CustomAlert(this, "Error", resources.getString(R.string.syncError))
            alert.setButtonOK(resources.getString(R.string.try_again)) {
                finish()
            }
            alert.show()
        }
    }

    /**
     * Fetches the sections for plan, rebuilds the calendar and adapters, and selects the current
     * entry; with no plan it only shows an alert that finishes the screen.
     */
    internal fun loadSections() {
        if(plan != null) {
            val hud = CustomSVProgressHUD(this@ReadingPlansDetailsChronoActivity)
            hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
            // The service calls back with either the sections or an error, and the HUD is
            // dismissed on both paths.
            ReadingPlansService.getSections(plan?.id!!, { sections ->
                hud.dismiss()
                planSections = sections
                startDate = plan?.user_start_at ?: ""

                // Calendar starts at the user's start date, falls back to today
                val start = Calendar.getInstance()
                try {
                    // An empty or malformed user_start_at throws. A null parse result also throws
                    // through !!, so every failure keeps the current date, which the settings
                    // window is then given as the start date.
                    start.time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(startDate)!!
                } catch (e: Exception) { startDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(start.time) }

                // Clearing first keeps a reload, e.g. after a start-date change, from appending a
                // second calendar to the first.
                monthDays.clear()
                monthNames.clear()
                currentDayPosition = 0
                // Each builder moves start forward as it goes, because it steps the Calendar it
                // receives in place.
                if(isWeeklyPlan()) {
                    prepareWeek(start, Calendar.getInstance())
                } else {
                    prepareDays(start, Calendar.getInstance())
                }

                // Month entries ignore clicks; only day entries change the selection.
                adapterMont = CalendarRecyclerView(this@ReadingPlansDetailsChronoActivity, R.layout.template_recyclerview_calendar_month, monthNames, CalendarRecyclerView.OnItemClickListener { view, position ->

                }, "month")
                adapterDay = CalendarRecyclerView(this@ReadingPlansDetailsChronoActivity, if (isWeeklyPlan()) R.layout.template_recyclerview_calendar_week else R.layout.template_recyclerview_calendar_day, monthDays, CalendarRecyclerView.OnItemClickListener { view, position ->
                    lastDayPositionSelected = position
                    centerDay(position)
                }, if (isWeeklyPlan()) "week" else "day")
                dataListMonth?.adapter = adapterMont
                dataListDay?.adapter = adapterDay

                // Selects today's entry, or the first entry when none matched.
                currentDay(currentDayPosition)
                updatePercentage()
            }, {
                hud.dismiss()
                CustomAlert(this, "Error", resources.getString(R.string.syncError)).show()
            })
        } else {
            val alert = CustomAlert(this, "Error", resources.getString(R.string.syncError))
            alert.setButtonOK(resources.getString(R.string.try_again)) {
                finish()
            }
            alert.show()
        }
    }

    // Chrono by week
    internal fun prepareWeek(startDate: Calendar, currentDate: Calendar) {
        // cal is the caller's Calendar, not a copy, so the caller sees it advanced by one week per
        // section.
        val cal: Calendar = startDate
        this.dataListMonth?.visibility = View.GONE

        val months = HashMap<String, CalendarMonth>()
        val names = ArrayList<String>()

        var i = 0
        planSections!!.sections.forEach {
            i += 1
            val currentDay = it.day_number
            val day = cal.get(Calendar.DATE)
            val month = SimpleDateFormat("MMMM", Locale.getDefault()).format(cal.time)
            val monthNumber = SimpleDateFormat("MMM", Locale.getDefault()).format(cal.time)
            val year = cal.get(Calendar.YEAR)
            // For year Y and short month M the key is Y-M, which also tags the entry through
            // monthKey.
            val key = year.toString() + "-" + monthNumber

            // countDays counts the entries falling in that month; startDay records the zero-based
            // day_number of the first section in it.
            if (months.containsKey(key)) {
                months[key]?.countDays = months[key]?.countDays!! + 1
            } else {

                val newMonth = CalendarMonth()
                newMonth.label = month
                newMonth.countDays = 1
                newMonth.key = key
                newMonth.startDay = currentDay - 1

                months[key] = newMonth

                names.add(key)
            }
            val dataDay = CalendarDay()
            dataDay.numberDay = currentDay
            dataDay.sectionDay = it
            // lastDay is a copy six days on, used only for the end label, so a week starting on
            // day 26 of a 30-day month ends on day 2 of the next month.
            val lastDay = cal.clone() as Calendar
            lastDay.add(Calendar.DAY_OF_WEEK, 6)

            // Marks the week that contains the current moment as the current position. If no week
            // matches, currentDayPosition keeps the 0 that loadSections set before this call.
            if(cal.time <= currentDate.time && currentDate.time < (cal.clone() as Calendar).apply { add(Calendar.DATE, 7) }.time) {
                currentDayPosition = i - 1
            }

            dataDay.startDate = monthNumber + " " + day
            dataDay.endDate = SimpleDateFormat("MMM", Locale.getDefault()).format(lastDay.time) + " " + lastDay.get(Calendar.DATE)
            dataDay.date = resources.getString(R.string.week)
            dataDay.monthKey = key
            val item = ListData(resources.getString(R.string.week), false)
            item.model = dataDay
            monthDays.add(item)
            // WEEK_OF_MONTH adds seven days, so entry k starts 7·k days after the start date.
            cal.add(Calendar.WEEK_OF_MONTH, 1)
        }

        // Month entries follow first-appearance order, which is chronological because cal only
        // moves forward.
        names.forEach {
            val item = ListData(months[it]!!.label, false)
            item.model = months[it]
            monthNames.add(item)
        }
    }

    /**
     * Same grouping as prepareWeek, but one entry per day, with cal (again the caller's Calendar)
     * moving one date per section.
     */
    internal fun prepareDays(startDate: Calendar, currentDate: Calendar) {
        val cal: Calendar = startDate
        val months = HashMap<String, CalendarMonth>()
        val names = ArrayList<String>()
        val monthToday = SimpleDateFormat("MMM", Locale.getDefault()).format(currentDate.time)
        // today joins year, short month and day of month without separators; each entry builds the
        // same form, so only the entry on today's date takes the today label and
        // currentDayPosition.
        val today = currentDate.get(Calendar.YEAR).toString() + monthToday + currentDate.get(Calendar.DAY_OF_MONTH)

        var i = 0
        planSections!!.sections.forEach {
            i += 1
            val currentDay = it.day_number
            val day = cal.get(Calendar.DATE)
            val month = SimpleDateFormat("MMMM", Locale.getDefault()).format(cal.time)
            val monthNumber = SimpleDateFormat("MMM", Locale.getDefault()).format(cal.time)
            val year = cal.get(Calendar.YEAR)
            val key = year.toString() + "-" + monthNumber

            if (months.containsKey(key)) {
                months[key]?.countDays = months[key]?.countDays!! + 1
            } else {

                val newMonth = CalendarMonth()
                newMonth.label = month
                newMonth.countDays = 1
                newMonth.key = key
                newMonth.startDay = currentDay - 1

                months[key] = newMonth

                names.add(key)
            }
            val dataDay = CalendarDay()
            dataDay.numberDay = currentDay
            dataDay.sectionDay = it

            if(today == (year.toString() + monthNumber + day)) {
                dataDay.date = resources.getString(R.string.today)
                currentDayPosition = i - 1
            } else {
                dataDay.date = monthNumber + " " + day
            }

            dataDay.monthKey = key
            // The list label pairs the short month with the plan's day_number, not the calendar
            // day.
            val item = ListData(monthNumber + " " + currentDay, false)
            item.model = dataDay
            monthDays.add(item)
            cal.add(Calendar.DATE, 1)
        }

        names.forEach {
            val item = ListData(months[it]!!.label, false)
            item.model = months[it]
            monthNames.add(item)
        }
    }

    /**
     * Full selection used after a load: scrolls and centers the day, marks it selected, centers
     * its month, shows its section and performs the one-time auto-open.
     */
    internal fun currentDay(position: Int) {
        var p = position
        // When the target is more than 10 entries from the first visible one, the list first jumps
        // to 10 short of it so the smooth scroll stays short; e.g. first visible 5 and target 50
        // jumps to 40, while first visible 60 and target 30 jumps to 40.
        if(horizontalLayoutManagerDay?.findFirstVisibleItemPosition()!! < (p - 10)) {
            horizontalLayoutManagerDay?.scrollToPosition(p - 10)
        } else if (horizontalLayoutManagerDay?.findFirstVisibleItemPosition()!! > (p + 10)) {
            horizontalLayoutManagerDay?.scrollToPosition(p + 10)
        }

        val smoothScroller = CenterSmoothHorizontalScroller(dataListDay?.context)
        smoothScroller.targetPosition = position
        horizontalLayoutManagerDay?.startSmoothScroll(smoothScroller)

        // Exactly one day is selected afterwards, and updateData hands the adapter the refreshed
        // flags.
        monthDays.forEach { n ->
            n.selected = false
        }

        monthDays[position].selected = true

        adapterDay?.updateData(monthDays)

        var dayName: CalendarDay = monthDays[position].model as CalendarDay
        // first always finds a match, because the same builder pass added each day's monthKey to
        // monthNames.
        val currentMonth = monthNames.first {
            val monthName: CalendarMonth = it.model as CalendarMonth
            monthName.key == dayName.monthKey
        }

        // Handler() binds to this thread's looper, so centerMonth runs on a later pass, after this
        // method has returned.
        Handler().post {
            centerMonth(monthNames.indexOf(currentMonth))
        }

        showSectionDay(dayName.sectionDay)

        if(getInFromHome) {
            // Cleared before the attempt, so a section without contents opens nothing and is not
            // retried.
            getInFromHome = false
            try {
                selectItem(dayName.sectionDay?.content?.first()!!)
            } catch (e: Exception) {
               e.printStackTrace()
            }
        }
    }

    /**
     * Scrolls the month strip to center the given month and makes it the only selected one; any
     * exception is swallowed.
     */
    internal fun centerMonth(position: Int) {
        try {
            val smoothScroller = CenterSmoothHorizontalScroller(dataListMonth?.context)
            smoothScroller.targetPosition = position
            horizontalLayoutManagerMonth?.startSmoothScroll(smoothScroller)

            monthNames.forEach { n ->
                n.selected = false
            }

            monthNames[position].selected = true
            adapterMont?.updateData(monthNames)
        }catch (e:Exception){ }
    }

    /**
     * Lighter selection used for taps and onResume: no coarse jump, no month centering and no
     * auto-open.
     */
    internal fun centerDay(position: Int) {
        val smoothScroller = CenterSmoothHorizontalScroller(dataListDay?.context)
        smoothScroller.targetPosition = position
        horizontalLayoutManagerDay?.startSmoothScroll(smoothScroller)

        monthDays.forEach { n ->
            n.selected = false
        }

        monthDays[position].selected = true

        adapterDay?.updateData(monthDays)

        var dayName: CalendarDay = monthDays[position].model as CalendarDay
        showSectionDay(dayName.sectionDay)
    }

    /**
     * Rebuilds both content lists for one section: required items go to the flat list, the rest go
     * into one expandable group.
     */
    private fun showSectionDay(day: Section?) {
        val adapterListViewContent: ListContent
        val itemListContent = ArrayList<ListData>()
        val ll: ListView? = findViewById(R.id.contentList)

        val sections = ArrayList<Section>()
        val requiredSections = ArrayList<ArrayList<SectionContents>>()
        val contents = ArrayList<ArrayList<SectionContents>>()
        // Items whose required flag is false are collected in requiredContent and shown under the
        // explore-further title; contents stays empty.
        val requiredSection = Section(JSONObject())
        requiredSection.title = resources.getString(R.string.explore_further)
        var requiredContent = ArrayList<SectionContents>()

        // day must be non-null; every CalendarDay built in this file carries its section.
        day!!.content.forEach {
            if(it.required) {
                val item = ListData(it.getTitle(true), false)
                item.model = it
                itemListContent.add(item)
            } else {
                requiredContent.add(it)
            }
        }

        requiredSection.setContent(requiredContent)
        requiredSections.add(requiredContent)
        // The expandable group is added only when it has items, so a section with only required
        // content shows no group.
        if(requiredContent.size > 0) sections.add(requiredSection)

        // Both adapters send completion toggles to completeItem and taps to selectItem.
        expandableAdapter = ThreeLevelList(this, sections, requiredSections, contents, { status, i ->
            completeItem(status, i)
        }, { item ->
            selectItem(item)
        }, { })

        expandableListView?.setAdapter(expandableAdapter)

        adapterListViewContent = ListContent(this, itemListContent, R.layout.template_listview_content_reading_plan) {  status, i ->
            completeItem(status, i)
        }

        listContentAdapter = adapterListViewContent

        ll?.adapter = adapterListViewContent
        ll?.setOnItemClickListener { adapterView, view1, position, id ->
            val item = itemListContent[position].model as SectionContents
            selectItem(item)
        }

        // The start button opens the first required item and does nothing when there is none.
        findViewById<Button>(R.id.btn_start).setOnClickListener(View.OnClickListener {
            val item = this.listContentAdapter?.getItem(0)
            if(item != null) {
                selectItem(item.model as SectionContents)
            }
        })

        // Section titles show only for weekly plans.
        if(isWeeklyPlan()) {
            findViewById<TextView>(R.id.titleSection).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleSection).text = day.title
        } else {
            findViewById<TextView>(R.id.titleSection).visibility = View.GONE
        }

        // Logs the opened section with the plan id, title and type, each of which must be non-null
        // here.
        FirebaseEvent.selectSection(plan?.id!!, day.id, day.title + " " + day.day_number, plan!!.title!!, day.day_number.toString(), plan?.type!!)
    }

    /**
     * Opens the gallery screen for one content, passing the section whose id equals the content's
     * section_id along with the content itself.
     */
    fun selectItem(item: SectionContents) {
        val section_id =  item.section_id

        val intent = Intent(this@ReadingPlansDetailsChronoActivity, ReadingPlansGalleryChronoActivity::class.java)
        val section = planSections?.sections?.filter { it.id == section_id }?.first()
        intent.putExtra("section", section)
        intent.putExtra("sectionContent", item)
        startActivity(intent)

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }


    // Complete item or items
    fun completeItem(status: Boolean, itemList: List<SectionContents>) {
        try {
            // Each payload entry is an object holding the content id under id and the new status
            // under c.
            val contentsList = JsonArray()
            itemList.forEach {
                val contents = JsonObject()
                contents.addProperty("id", it.id)
                contents.addProperty("c", status)
                contentsList.add(contents)
            }
            // Local flags change before the request is sent, so the lists can show the new state
            // at once.
            planSections!!.sections.forEach { a ->
                a.content.forEach { b ->
                    val itemFil = itemList.filter {  it.id == b.id }
                    if(itemFil.size> 0) {
                        if (b.completed != status) {
                            b.completed = status
                        }
                    }
                }
            }

            val params = JsonObject()
            // The percentage is computed from the flags just changed, so the server receives the
            // post-change value.
            val percentComplete = ReadingPlans().calculatePercentageContentCompleted(planSections)
            params.addProperty("plan_completion", percentComplete)
            params.add("completions", contentsList)

            // On failure the sections are refetched, replacing the local flags with the server's
            // state.
            ReadingPlansService.setCompletions(plan?.id!!, params, {
                updatePercentage()
            }, {
                CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                loadSections()
            })
        } catch (e: Exception) {
        }
    }

    /**
     * Marks every incomplete content in the sections before currentDayPosition as done; e.g.
     * position 3 covers sections 0, 1 and 2 and leaves the current section as it is.
     */
    private fun catchMeUp() {
        val countDays = currentDayPosition
        var completeItems = ArrayList<SectionContents>()

        if(planSections != null) {
            if(planSections!!.sections.size > 0) {
                for(i in 0 until countDays) {
                    planSections!!.sections[i].content.forEach {
                        if(!it.completed) {
                            completeItems.add(it)
                        }
                    }
                }
            }
        }

        FirebaseEvent.selectItem(arrayOf(), "catch_me_up", "Catch me up")
        completeItem(true, completeItems)
        // updateList runs right away, showing the flags completeItem already set instead of
        // waiting for the server.
        updateList()
    }

    /**
     * Collects every completed content in the plan and sends them back as not completed.
     */
    private fun restartPlan() {
        val countDays = planSections?.sections?.size ?: 0
        var completeItems = ArrayList<SectionContents>()

        if(planSections != null) {
            if(planSections!!.sections.size > 0) {
                for(i in 0 until countDays) {
                    planSections!!.sections[i].content.forEach {
                        if(it.completed) {
                            completeItems.add(it)
                        }
                    }
                }
            }
        }

        FirebaseEvent.selectItem(arrayOf(), "restart_plan", "Restart Plan")
        completeItem(false, completeItems)
        updateList()
    }

    /**
     * Collects every incomplete content in the plan and sends them as completed.
     */
    private fun markAsCompleted() {
        val countDays = planSections?.sections?.size ?: 0
        var completeItems = ArrayList<SectionContents>()

        if(planSections != null) {
            if(planSections!!.sections.size > 0) {
                for(i in 0 until countDays) {
                    planSections!!.sections[i].content.forEach {
                        if(!it.completed) {
                            completeItems.add(it)
                        }
                    }
                }
            }
        }
        FirebaseEvent.selectItem(arrayOf(), "mark_as_complete", "Mark as complete")
        completeItem(true, completeItems)
        updateList()
    }

    private fun removePlan() {
        FirebaseEvent.selectItem(arrayOf(), "delete_plan", "Delete Plan")
        //delete reminder
        ReminderManager().cancelAlarm(this, (plan?.id!! + 9999))

        // The alarm is cancelled before the delete request, so it stays cancelled even when the
        // delete fails; success finishes the screen.
        ReadingPlansService.deletePlanUser(plan?.id!!, {
            finish()
        }, {
            CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
        })
    }

    /**
     * The window calls back with a start date; only a value that differs from plan.user_start_at
     * is sent, and on success it is stored and the calendar is rebuilt from it.
     */
    private fun settings() {
        FirebaseEvent.selectItem(arrayOf(), "settings_plan", "Settings Plan")

        ReadingPlanSettingsWindow(this, window.decorView.findViewById(android.R.id.content), startDate, plan) {
            if(it != plan?.user_start_at) {
                val hud = CustomSVProgressHUD(this@ReadingPlansDetailsChronoActivity)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                ReadingPlansService.updateStartDate(plan?.id!!, it, {
                    hud.dismiss()
                    plan?.user_start_at = it
                    loadSections()
                }, {
                    hud.dismiss()
                    CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                })
            }
        }
    }

    /**
     * lost counts the sections before currentDayPosition that are not complete; e.g. 30 sections,
     * position 4 and two unfinished earlier sections fill {TOTAL}=30, {DAY}=5 and {LOST}=2.
     */
    internal fun updatePercentage() {
        val total = planSections?.sections?.size ?: 0
        var lost = 0

        if(planSections != null) {
            if(planSections!!.sections.size > 0) {
                for(i in 0 until currentDayPosition) {
                    var s = planSections!!.sections[i]
                    if(!s.isSectionComplete) {
                        lost+=1
                    }
                }
            }
        }

        var infoSec =""

        if(isWeeklyPlan()) {
            infoSec = resources.getString(R.string.week_n_of_n_lost)
        } else {
            infoSec = resources.getString(R.string.day_n_of_n_lost)
        }

        nInfoSections?.text = infoSec.replace("{TOTAL}", total.toString()).replace("{DAY}", (currentDayPosition + 1).toString()).replace("{LOST}", lost.toString())

        val percentComplete = ReadingPlans().calculatePercentageContentCompleted(planSections)

        // Values at or below 0 show 0; others round to a whole number with HALF_EVEN, so 66.5
        // shows 66 and 67.5 shows 68.
        var percentComplete2 = BigDecimal.valueOf(0)
        if(percentComplete > 0) {
            percentComplete2 = BigDecimal(percentComplete.toDouble()).setScale(0, RoundingMode.HALF_EVEN)
        }

        this.percentComplete?.text = " " + percentComplete2 + resources.getString(R.string.percent_completed)
    }

    /**
     * Every finish also opens ReadingPlansActivity, so each exit path, including the error alerts
     * and plan removal, lands there.
     */
    override fun finish() {
        super.finish()
        startActivity(Intent(this@ReadingPlansDetailsChronoActivity, ReadingPlansActivity::class.java))
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Delegates to back handling and reports the navigation as not handled by returning false.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.header_reading_plans_menu_chrono, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    /**
     * Destructive actions run only after the user confirms in a CustomAlert, and every branch ends
     * in super's result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        //noinspection SimplifiableIfStatement
        if (id == R.id.info) {
            val intent = Intent(this@ReadingPlansDetailsChronoActivity, ReadingPlansAboutActivity::class.java)
            intent.putExtra("plan", plan)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        } else if (id == R.id.catch_me_up) {
            val alert = CustomAlert(this, resources.getString(R.string.catch_me_up), resources.getString(R.string.catch_me_up_msj))
            alert.setButtonOK(resources.getString(R.string.continuar)) {
                catchMeUp()
            }
            alert.setButtonClose(resources.getString(R.string.cancel)) { }
            alert.show()

        } else if (id == R.id.restart_plan) {
            val alert = CustomAlert(this, resources.getString(R.string.restart_plan), resources.getString(R.string.restart_plan_msj))
            alert.setButtonOK(resources.getString(R.string.continuar)) {
                restartPlan()
            }
            alert.setButtonClose(resources.getString(R.string.cancel)) { }
            alert.show()
        } else if (id == R.id.mark_as_completed) {
            val alert = CustomAlert(this, resources.getString(R.string.mark_as_completed), resources.getString(R.string.mark_as_completed_msj))
            alert.setButtonOK(resources.getString(R.string.continuar)) {
                markAsCompleted()
            }
            alert.setButtonClose(resources.getString(R.string.cancel)) { }
            alert.show()
        } else if (id == R.id.remove_plan) {
            val alert = CustomAlert(this, resources.getString(R.string.remove_plan), resources.getString(R.string.remove_plan_msj))
            alert.setButtonOK(resources.getString(R.string.continuar)) {
                removePlan()
            }
            alert.setButtonClose(resources.getString(R.string.cancel)) { }
            alert.show()
        } else if (id == R.id.settings) {
            settings()
        } else if (id == R.id.share) {
            try {
                // The share body joins the formatted per-section text and the description with
                // <br>; any exception, e.g. from a null title, is only logged.
                val shareBody = resources.getString(R.string.on_average_per_section, plan?.sections, plan?.minutes_daily) + "<br>" + plan?.description
                Share(this).text(plan?.title!!, shareBody)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Set in onCreate and showSectionDay; each showSectionDay call replaces both adapters.
     */
    private var expandableListView: ExpandableListView? = null
    private var expandableAdapter: ThreeLevelList? = null
    private var listContentAdapter: ListContent? = null

    /**
     * Matches the two weekly type strings exactly; any other type, or a null plan, is treated as
     * daily.
     */
    internal fun isWeeklyPlan(): Boolean {
        val weekPlans = (plan?.type == "Chronological (by week)" || plan?.type == "Chronological Flexible (by week)")

        return weekPlans
    }
}
