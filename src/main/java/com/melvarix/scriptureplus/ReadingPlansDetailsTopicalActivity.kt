/*
 * Shows one topical reading plan as a three-level expandable list of sections and their contents,
 * and lets the user mark contents complete, restart, finish, remove, share or reschedule the plan.
 * The plan arrives as a serializable "plan" extra and is stored in the companion object.
 * loadSections fetches its sections from ReadingPlansService, splits each section's contents into
 * required and optional ones, and passes the resulting lists to ThreeLevelList. Adapter callbacks
 * route completion changes into completeItem, which edits the shared planSections in place, posts
 * the changes, and refreshes the counters through updatePercentage. Every finish reopens
 * ReadingPlansActivity.
 */
package com.melvarix.scriptureplus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.adapter.reading_plan.expandable_list.ThreeLevelList
import com.melvarix.scriptureplus.alarms.ReminderManager
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.Share
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.modal.ReadingPlanSettingsWindow
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.reading_plan.PlanSections
import com.melvarix.scriptureplus.models.reading_plan.Section
import com.melvarix.scriptureplus.models.reading_plan.SectionContents
import com.melvarix.scriptureplus.service.ReadingPlansService
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReadingPlansDetailsTopicalActivity : ApplicationAppCompatActivityWithActionBar() {

    /**
     * Filled by Glide once sections load; public, unlike the other views.
     */
    var planImage: ImageView? = null
    private var nInfoSections: TextView? = null
    private var percentComplete: TextView? = null
    private var expandableListView: ExpandableListView? = null
    private var expandableAdapter : ThreeLevelList? = null

    /**
     * These fields are static, shared by every instance and visible to other classes; each load
     * overwrites them. instance is set in onCreate, so reading it before any onCreate has run
     * throws UninitializedPropertyAccessException.
     */
    companion object {
        var plan: Plan? = null
        var planSections: PlanSections? = null
        lateinit var instance: ReadingPlansDetailsTopicalActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_plans_details)
        instance = this

        actionBarTitle.text = ""

        // When the extra is missing, the alert is shown but onCreate carries on, so plan keeps
        // whatever value the companion already held and loadSections acts on that.
        if (intent.getSerializableExtra("plan") != null) {
            plan = intent.getSerializableExtra("plan") as Plan
        } else {
            // The OK button calls the overridden finish, which also opens the plans list.
            CustomAlert(this, "Error", resources.getString(R.string.syncError)).apply {
                setButtonOK(resources.getString(R.string.try_again)) {
                    finish()
                }
            }.show()
        }

        nInfoSections = findViewById(R.id.n_info_sections)
        percentComplete = findViewById(R.id.percent_complete)
        planImage = findViewById(R.id.plan_image)
        expandableListView = findViewById(R.id.expandible_listview)

        // Runs after the views are bound because its success callback writes into nInfoSections,
        // percentComplete and planImage.
        loadSections()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A new intent that carries a plan replaces the current one and reloads its sections; one
        // without a plan shows the sync error instead.
        intent?.getSerializableExtra("plan")?.let {
            plan = it as Plan
            loadSections()
        }
        ?: run {
            CustomAlert(this, "Error", resources.getString(R.string.syncError)).apply {
                setButtonOK(resources.getString(R.string.try_again)) {
                    finish()
                }
            }.show()
        }
    }



    override fun onResume() {
        super.onResume()

        // Recomputes from planSections on every resume; before the first load finishes this may
        // show zero counts, or counts from the plan previously held in the companion.
        updatePercentage()
        updateListExpandable()

        FirebaseEvent.currentScreen(this, "Reading Plans Detail Topical View", "ReadingPlansDetailTopicalView", null)
    }

    // Refreshes the list while keeping the groups that were expanded open
    private fun updateListExpandable() {
        // Only top-level groups are recorded. With three groups where only group 1 is open, list
        // becomes [false, true, false], and after the refresh only group 1 is expanded again;
        // nothing happens when there is no adapter or it has no groups.
        val count = expandableAdapter?.groupCount
        val list = mutableListOf<Boolean>()
        if (count != null && 0 < count) {
            for (i in 0 until count) {
                list.add(expandableListView?.isGroupExpanded(i)!!)
            }
            expandableAdapter?.notifyDataSetChanged()

            list.forEachIndexed { i, it ->
                if (it) {
                    expandableListView?.expandGroup(i)
                }
            }
        }
    }

    private fun loadSections() {
        // With no plan at all, the sync error alert is shown and finishing returns to the plans
        // list.
        plan?.let {
            val hud = CustomSVProgressHUD(this)
            hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

            // The plan id must be non-null here or the call throws before any request is sent.
            ReadingPlansService.getSections(plan!!.id!!, {
                hud.dismiss()

                // planSections is replaced and the counters are updated before the list is rebuilt
                // below.
                planSections = it
                actionBarTitle.text = planSections?.title
                updatePercentage()

                // The screen width is measured so the large chart image is requested at that
                // width, with the height given as 0.
                val displayMetrics = DisplayMetrics()
                val windowmanager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowmanager.defaultDisplay.getMetrics(displayMetrics)

                // Loads through the application context, so the request is not bound to this
                // activity's lifecycle.
                Glide.with(Application.instance.baseContext)
                    .load(plan?.getURLOfChartPlanImage("l"))
                    .centerInside()
                    .placeholder(R.drawable.image_loading)
                    .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                    .into(planImage!!)

                // The three lists stay index-aligned, with entry i of each belonging to section i.
                // setUpAdapter receives them in this order, under its own parameter names parent,
                // secondLevel and thirdLevel.
                val secondLevel = arrayListOf<Section>()
                val parent = arrayListOf<ArrayList<SectionContents>>()
                val thirdLevel = arrayListOf<ArrayList<SectionContents>>()

                // A section with A required and B, C optional yields [A, explore further] in
                // parent and [B, C] in thirdLevel; a section with only required contents gets an
                // empty thirdLevel entry.
                planSections?.sections!!.forEach { section -> val sectionList: ArrayList<SectionContents> = arrayListOf()
                    val exploreFurthment: ArrayList<SectionContents> = arrayListOf()
                    var isThisSectionContainsExploreFurther = false

                    section.content.forEach {
                        if (it.required) {
                            sectionList.add(it)
                        } else {
                            isThisSectionContainsExploreFurther = true
                            exploreFurthment.add(it)
                        }
                    }

                    // Optional contents are reached through an extra "explore further" entry
                    if (isThisSectionContainsExploreFurther) {
                        // This entry is built from an empty JSONObject with only object_title set,
                        // and it is always the last item of its section list.
                        val section = SectionContents(JSONObject()).apply {
                            object_title = resources.getString(R.string.explore_further)
                        }
                        sectionList.add(section)
                    }

                    secondLevel.add(section)
                    parent.add(sectionList)
                    thirdLevel.add(exploreFurthment)
                }
                setUpAdapter(secondLevel, parent, thirdLevel)

            },
            {
                hud.dismiss()

                // The error alert is posted on the main looper 500 ms after the HUD is dismissed.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                }, 500)
            })
        }
        ?: run {
            CustomAlert(this, "Error", resources.getString(R.string.syncError)).apply {
                setButtonOK(resources.getString(R.string.try_again)) {
                    finish()
                }
            }.show()
        }
    }

    fun updatePercentage() {
        // Totals are 0 when planSections is null or has no sections; if planSections exists but
        // its sections list is null, the !! throws.
        val sections = if (planSections != null && planSections?.sections?.size!! > 0) planSections?.sections?.size else 0

        var completed = 0
        planSections?.let {
            if (it.sections?.size!! > 0) {
                // A null completedSections result counts as 0.
                completed = it.completedSections()?: 0
            }
        }
        nInfoSections?.let {
            // The string resource acts as a template: {TOTAL} and {COMPLETED} are replaced
            // literally, so with 5 sections and 2 done each placeholder becomes "5" and "2".
            nInfoSections?.text = resources.getString(R.string.n_of_x_sections)
                        .replace("{TOTAL}", sections.toString(), false)
                        .replace("{COMPLETED}", completed.toString(), false)
        }
        val value = ReadingPlans().calculatePercentageContentCompleted(planSections)

        var resultado =  BigDecimal.valueOf(0)
        // Rounds to a whole number with banker's rounding: 62.5 becomes 62 and 63.5 becomes 64;
        // zero or negative values show as 0.
        if (value > 0) resultado = BigDecimal(value).setScale(0, RoundingMode.HALF_EVEN)

        percentComplete?.let {
            percentComplete?.text = " ${resultado}${resources.getString(R.string.percent_completed)}"
        }
    }

    fun setUpAdapter(parent: ArrayList<Section>, secondLevel: ArrayList<ArrayList<SectionContents>>, thirdLevel: ArrayList<ArrayList<SectionContents>>) {
        // The three lambdas are, in order, the completion handler, the content-open handler, and
        // the section-selection analytics event; the last requires the plan's id, title and type
        // to be non-null.
        expandableAdapter = ThreeLevelList(this, parent, secondLevel, thirdLevel, { completeStatus, sectionContentList -> completeItem(completeStatus, sectionContentList)
            },{ section -> selectItem(section)
            },{ section ->
                FirebaseEvent.selectSection(plan?.id!!,
                    section.id,
                    section.title,
                    plan?.title!!,
                    "",
                    plan?.type!!)
            })
        expandableListView?.setAdapter(expandableAdapter)
    }

    /**
     * Sends one {"id", "c"} pair per given content and sets the matching local completed flags to
     * iscompleted. The local flags are changed before the request. If the request fails, an error
     * is shown and the sections are reloaded from the server.
     */
    fun completeItem(iscompleted: Boolean, sectionContentList: List<SectionContents>) {

        // The request body ends up as {"plan_completion": p, "completions": [{"id": ..., "c":
        // ...}]}.
        var completions = JsonArray()

        sectionContentList.forEach {
            val completion = JsonObject()
            completion.addProperty("id", it.id)
            completion.addProperty("c", iscompleted)
            completions.add(completion)
        }

        // Matches by id against every content of every section, and changes the same objects the
        // adapter displays, so a later notifyDataSetChanged shows the new state.
        planSections?.sections?.forEach {
            val section = it

            section.content.forEach {

                var c = sectionContentList.filter { it1 -> it1.id == it.id }
                if (c.isNotEmpty()) {
                    if (it.completed != iscompleted) {
                        it.completed = iscompleted
                    }
                }
            }

        }

        // Computed after the local flags change, so the percentage reflects the requested state
        // rather than the server's.
        val percentComplete = ReadingPlans().calculatePercentageContentCompleted(planSections)
        val json = JsonObject()
        json.addProperty("plan_completion", percentComplete)
        json.add("completions", completions)
        ReadingPlansService.setCompletions(plan?.id!!, json, {
            FirebaseEvent.readingPlanProgress(plan?.id!!,
                plan?.title!!,
                percentComplete.toFloat(),
                plan?.type!!)
            // On success only the counters are refreshed; refreshing the list itself is left to
            // the callers.
            updatePercentage()
        },
        {
            CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
            loadSections()
        })

    }

    fun selectItem(sectionContent: SectionContents) {
        // The tapped content is paired with its section, found by matching section_id against the
        // loaded sections.
        val sectionId = sectionContent.section_id

        val intent = Intent(this, ReadingPlansGalleryTopicalActivity::class.java)

        val section = planSections?.let {
            planSections?.sections?.filter { c ->
              c.id == sectionId
            }
        }
        // first() throws NoSuchElementException when no section matches; if planSections is null,
        // the extra is null.
        intent.putExtra("section", section?.first())
        intent.putExtra("sectionContent", sectionContent)
        this.startActivity(intent)

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Every finish, including the error alerts and plan removal, starts ReadingPlansActivity after
     * closing this screen, with a slide-back animation.
     */
    override fun finish() {
        super.finish()
        this.startActivity(Intent(this, ReadingPlansActivity::class.java))
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    //HEAD MENU
    override fun onSupportNavigateUp(): Boolean {
        // Treats the action-bar Up button as a back press and reports it as not handled.
        super.onBackPressed()
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.header_reading_plans_menu, menu)
        super.onCreateOptionsMenu(menu)

        return true
    }

    /**
     * Every branch falls through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.info -> {
                val intent = Intent(this, ReadingPlansAboutActivity::class.java)
                intent.putExtra("plan", plan)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            R.id.restart_plan -> {
                CustomAlert(this, resources.getString(R.string.restart_plan), resources.getString(R.string.restart_plan_msj)).apply {
                    setButtonOK(resources.getString(R.string.continuar)) {
                        restartPlan()
                    }
                    setButtonClose(resources.getString(R.string.cancel)) {}
                }.show()
            }
            R.id.mark_as_completed -> {
                CustomAlert(this, resources.getString(R.string.mark_as_completed), resources.getString(R.string.mark_as_completed_msj)).apply {
                    setButtonOK(resources.getString(R.string.continuar)) {
                        markAsCompleted()
                    }
                    setButtonClose(resources.getString(R.string.cancel)) {}
                }.show()
            }
            R.id.remove_plan -> {
                CustomAlert(this, resources.getString(R.string.remove_plan), resources.getString(R.string.remove_plan_msj)).apply {
                    setButtonOK(resources.getString(R.string.continuar)) {
                        removePlan()
                    }
                    setButtonClose(resources.getString(R.string.cancel)) {}
                }.show()
            }
            R.id.settings -> {
                settings()
            }
            R.id.share -> {
                try {
                    // Fills the string resource with the plan's section count and daily minutes;
                    // any exception, including a null title, is caught and only printed.
                    val text = resources.getString(R.string.on_average_per_section, plan?.sections, plan?.minutes_daily)
                    val subject = "${text}<br>${plan?.description}"
                    Share(this).text(plan?.title!!, subject)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun restartPlan() {
        // Collects every content currently marked completed and sends them all as not completed.
        // An empty list still sends a request with an empty completions array.
        var sectionContentList = mutableListOf<SectionContents>()
        planSections?.let {
            var count = it.sections?.size!!

            for (i in 0 until count) {
                sectionContentList.addAll(it.sections!![i].content.filter { bool -> bool.completed })
            }
        }

        FirebaseEvent.selectItem(emptyArray(), "restart_plan", "Restart Plan")
        completeItem(false, sectionContentList)
        // Runs right after the local flags flip, before the server answers; on failure
        // completeItem reloads the sections.
        expandableAdapter?.notifyDataSetChanged()
    }

    private fun markAsCompleted() {
        // The mirror of restartPlan: gathers every uncompleted content and sends them as
        // completed.
        var sectionContentList = mutableListOf<SectionContents>()
        planSections?.let {
            var count = it.sections?.size!!

            for (i in 0 until count) {
                sectionContentList.addAll(it.sections!![i].content.filter { bool -> !bool.completed })
            }
        }
        FirebaseEvent.selectItem(emptyArray(), "mark_as_complete", "Mark as complete")
        completeItem(true, sectionContentList)
        expandableAdapter?.notifyDataSetChanged()
    }

    private fun removePlan() {
        // The plan's reminder alarm is registered under its id offset by 9999
        val reminderID = plan?.id!! + 9999

        // For plan 12 the cancelled alarm id is 10011. The alarm is cancelled before the delete
        // request, so it stays cancelled even if deletion fails.
        val reminder = ReminderManager()
        reminder.cancelAlarm(this, reminderID)

        // On success finish closes this screen and opens the plans list.
        ReadingPlansService.deletePlanUser(plan?.id!!, {
            finish()
        },
        {
            CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
        })
    }

    private fun settings() {

        val actualDate = Date()
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // The initial date falls back in order: the user's start date, then the user's creation
        // date, then today formatted as yyyy-MM-dd.
        val date = if (!plan?.user_start_at.isNullOrEmpty()) plan?.user_start_at else {
            if (!plan?.user_created_at.isNullOrEmpty()) plan?.user_created_at else formatter.format(actualDate)
        }

        // A request is sent only when the chosen date differs from the stored start date, and the
        // local plan is updated only after the server accepts it.
        ReadingPlanSettingsWindow(this, window.decorView.findViewById(android.R.id.content), date!!, plan, { initDate: String ->
            if (initDate != plan?.user_start_at) {

                val hud = CustomSVProgressHUD(this)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

                ReadingPlansService.updateStartDate(plan?.id!!,
                    initDate, {

                        plan?.let {
                            it.user_start_at = initDate
                        }

                        hud.dismiss()
                    },
                    {
                        hud.dismiss()

                        val handler = Handler(Looper.getMainLooper())
                        // Same delayed error alert as in loadSections, shown 500 ms after the HUD
                        // closes.
                        handler.postDelayed({
                            CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                        }, 500)
                    })
            }
        })

    }
}
