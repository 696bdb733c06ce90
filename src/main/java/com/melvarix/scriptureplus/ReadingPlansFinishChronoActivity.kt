/*
 * Shows the screen reached after a reading-plan section is finished. It displays a bouncing badge
 * when that section is complete, the plan's chart image, section and content progress, and an
 * expandable list of the section's optional items. Only the section arrives through the intent;
 * the plan, its sections and the details-screen instance are read from static state on
 * ReadingPlansDetailsChronoActivity. onCreate runs loadExploreMore and then updatePercentage. When
 * progress reaches 100, updatePercentage calls planCompleted, which cancels the plan's reminder
 * and, on the last section, fetches related plans through ReadingPlansService. The buttons and
 * list choices close this screen and then open another section or plan, or hand the choice back to
 * the details screen.
 */
package com.melvarix.scriptureplus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.adapter.list.ListArrayPlans
import com.melvarix.scriptureplus.adapter.reading_plan.expandable_list.ThreeLevelList
import com.melvarix.scriptureplus.alarms.ReminderManager
import com.melvarix.scriptureplus.animation.ProgressBarAnimation
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.reading_plan.PlanSections
import com.melvarix.scriptureplus.models.reading_plan.Section
import com.melvarix.scriptureplus.models.reading_plan.SectionContents
import com.melvarix.scriptureplus.service.ReadingPlansService

import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

import org.json.JSONObject

class ReadingPlansFinishChronoActivity : ApplicationAppCompatActivityWithActionBar() {

    /**
     * Set only from the intent's "section" extra. Every lookup in the shared sections list matches
     * on its id, and planCompleted takes the plan id from it.
     */
    var section: Section? = null
    private var nInfoSections: TextView? = null
    private var percentComplete: TextView? = null
    private var expandableListView: ExpandableListView? = null
    private var btnBack: Button? = null
    private var btnPrev: Button? = null
    private var btnNext: Button? = null
    /**
     * Holds the related-plans grid. It is made visible only when the plan completes on its last
     * section and the fetch returns at least one related plan.
     */
    var relatedPlans: LinearLayout? = null
    /**
     * Set during onCreate through updatePercentage, before the first onResume, so even the first
     * screen event reports the right name.
     */
    private var isPlanCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_plans_finish_section)

        val img: ImageView = findViewById(R.id.image) as ImageView
        val looks_great: ImageView = findViewById(R.id.image_complete) as ImageView

        nInfoSections = findViewById(R.id.n_info_sections) as TextView?
        percentComplete = findViewById(R.id.percent_complete) as TextView?
        expandableListView = findViewById(R.id.expandible_listview) as ExpandableListView?
        relatedPlans = findViewById(R.id.relatedPlans) as LinearLayout?
        btnBack = findViewById(R.id.btn_back) as Button?
        btnPrev = findViewById(R.id.btn_prev) as Button?
        btnNext = findViewById(R.id.btn_next) as Button?

        if(intent.getSerializableExtra("section") != null) {
            // A present extra that is not a Section fails this cast.
            this.section = intent.getSerializableExtra("section") as Section
            actionBarTitle?.text = this.section?.title

            val planSections: PlanSections? = ReadingPlansDetailsChronoActivity.planSections
            val currentSection = if(planSections != null && planSections.sections != null) {
                // first throws when no section has this id; the null branch only covers a missing
                // plan-sections object or sections list.
                planSections.sections?.first {
                    it.id == this.section?.id
                }
            } else {
                null
            }

            // The badge depends on the shared copy of the section, not on the intent's copy.
            // INVISIBLE keeps the badge's layout space.
            if(currentSection != null && currentSection.isSectionComplete) {
                looks_great.visibility = View.VISIBLE
                val animation = AnimationUtils.loadAnimation(this, R.anim.bounce)
                animation.duration = 1500
                looks_great.startAnimation(animation)
            } else {
                looks_great.visibility = View.INVISIBLE
            }

            // loadExploreMore runs before updatePercentage, and updatePercentage may call
            // planCompleted and start the related-plans fetch.
            this.loadExploreMore()
            this.updatePercentage()

            AppRun.reviewManager(this)
        } else{
            // Reached when the intent carries no section. The code after this if/else still runs,
            // so the image load and button listeners are set up behind the alert.
            CustomAlert(this, "Error", resources.getString(R.string.syncError)).setButtonOK(resources.getString(R.string.try_again)) {
                this.finish()
            }.show()
        }

        // The screen width in pixels becomes the override width for the chart image.
        val dm = DisplayMetrics()
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(dm)
        val imageUrl = ReadingPlansDetailsChronoActivity.plan?.getURLOfChartPlanImage("l")
        // Any exception raised while setting up the Glide load is swallowed, and the image view
        // stays as laid out.
        try {
            Glide.with(Application.instance.baseContext).load(imageUrl).centerInside().placeholder(
                R.drawable.image_loading).apply(RequestOptions().override(dm.widthPixels, 0)).into(img)

        } catch (e: Exception) {

        }

        btnBack?.setOnClickListener {
            this.finish()
        }

        btnNext?.setOnClickListener {
            nextSection()
        }

        btnPrev?.setOnClickListener {
            prevSection()
        }
    }

    override fun onResume() {
        super.onResume()
        // The screen name reported depends on whether the whole plan reached 100 percent, not only
        // this section.
        if (isPlanCompleted) {
            FirebaseEvent.currentScreen(
                this,
                "Reading Plans Completed Plan View",
                "ReadingPlansCompletedPlanView",
                null
            )
        } else {
            FirebaseEvent.currentScreen(
                this,
                "Reading Plans Completed Section View",
                "ReadingPlansCompletedSectionView",
                null
            )
        }
    }

    /**
     * finish() comes first, so this screen closes even when nothing is started. A null sections
     * list (the !! on the count), a section with no required content, or null content failing the
     * Serializable cast all land in the empty catch, and then nothing opens.
     */
    private fun prevSection() {
        this.finish()
        try {
            val sectionsCount = ReadingPlansDetailsChronoActivity.planSections?.sections?.size
            for (i in 0 until sectionsCount!!) {
                val sectionItem = ReadingPlansDetailsChronoActivity.planSections?.sections?.get(i)
                if (this.section != null && sectionItem?.id == this.section?.id) {
                    val section = ReadingPlansDetailsChronoActivity.planSections?.sections?.get(i)

                    val intent = Intent(this, ReadingPlansGalleryChronoActivity::class.java)
                    intent.putExtra("section", section as Serializable)

                    // Reopen the current section at its last required content
                    val sectionContent = section.content?.last { it.required }
                    intent.putExtra("sectionContent", sectionContent as Serializable)
                    startActivity(intent)


                    break
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Finds the current section's index i and opens section i+1 at its first required content. For
     * example, with 5 sections and the current one at index 4, no section follows, the loop
     * breaks, and the screen just closes.
     */
    private fun nextSection() {
        // Unlike prevSection, this has no catch. When the shared plan sections are null, nothing is
        // started.
        this.finish()
        val sectionsCount = ReadingPlansDetailsChronoActivity.planSections?.sections?.size
        // A null count becomes 0, so the loop body never runs.
        for(i in 0 until (sectionsCount ?: 0)) {
            val sectionItem = ReadingPlansDetailsChronoActivity.planSections?.sections?.get(i)
            if(this.section != null && sectionItem?.id == this.section?.id) {
                val sections = ReadingPlansDetailsChronoActivity.planSections?.sections
                if(sections!!.size > (i+1)) {
                    val section = ReadingPlansDetailsChronoActivity.planSections?.sections!![i + 1]

                    val intent = Intent(this, ReadingPlansGalleryChronoActivity::class.java)
                    intent.putExtra("section", section as Serializable)

                    val sectionContent = section.content?.first { it.required }
                    intent.putExtra("sectionContent", sectionContent as Serializable)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                break
            }
        }
    }

    /**
     * Builds a single group from the current section's non-required contents. For content
     * [required A, optional B, optional C], the group holds B and C. With no optional items no
     * adapter is set, and the list stays empty. A missing section or null content throws inside
     * the try and is swallowed.
     */
    private fun loadExploreMore() {
        if(this.section != null) {
            try {
                val groups: ArrayList<Section> = arrayListOf()
                val items: ArrayList<ArrayList<SectionContents>> = arrayListOf()
                val items2: ArrayList<ArrayList<SectionContents>> = arrayListOf()

                // The group header is a Section built from an empty JSON object; only its title
                // and content are filled in afterwards.
                val exploreMore = Section(JSONObject())
                exploreMore.title = resources.getString(R.string.explore_further)
                groups.add(exploreMore)
                val itemsExplore = arrayListOf<SectionContents>()
                val content =
                    ReadingPlansDetailsChronoActivity.planSections?.sections?.first { it.id == this.section?.id }?.content

                for (item in content!!) {
                    if (!item.required) {
                        itemsExplore.add(item)
                    }
                }
                exploreMore.content = itemsExplore
                // items2 stays empty and is passed as the adapter's third level.
                items.add(itemsExplore)

                if (itemsExplore.size > 0) {
                    this.setUpAdapter(groups, items, items2)
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Shows two separate measures. The "n of x" text counts whole sections, while the percentage
     * and progress bar come from content completion. For example, with 10 sections and 3 complete,
     * {TOTAL} becomes 10 and {COMPLETED} becomes 3.
     */
    private fun updatePercentage() {
        val total = if(ReadingPlansDetailsChronoActivity.planSections != null && ReadingPlansDetailsChronoActivity.planSections?.sections?.size!! > 0) ReadingPlansDetailsChronoActivity.planSections?.sections?.size else 0
        val completed = if(ReadingPlansDetailsChronoActivity.planSections != null && ReadingPlansDetailsChronoActivity.planSections?.sections?.size!! > 0) ReadingPlansDetailsChronoActivity.planSections?.completedSections() else 0

        nInfoSections?.text = resources.getString(R.string.n_of_x_sections).replace("{TOTAL}", total.toString()).replace("{COMPLETED}", completed.toString())

        val percent = ReadingPlans().calculatePercentageContentCompleted(ReadingPlansDetailsChronoActivity.planSections)

        var percentage: BigDecimal = BigDecimal.valueOf(0)

        // A value of 0 or below keeps the text at 0. Otherwise HALF_EVEN rounds a half down to
        // even, so 42.5 shows as 42 and 43.5 as 44.
        if (percent > 0) {
            percentage = BigDecimal(percent).setScale(0, RoundingMode.HALF_EVEN)
        }

        percentComplete?.text = " " + percentage + resources.getString(R.string.percent_completed)

        val progressBar = findViewById(R.id.progressBar) as ProgressBar
        // toInt truncates, unlike the rounded text. A fractional value such as 99.6 shows "100" in
        // the text, but the bar animates to 99 and the check below does not treat the plan as
        // complete.
        val progress = percent.toInt()

        val anim = ProgressBarAnimation(progressBar, 0, progress)
        anim.duration = 1500
        progressBar.startAnimation(anim)

        // Only a progress of exactly 100 completes the plan.
        if (progress == 100) {
            planCompleted()
            isPlanCompleted = true
        }
    }

    private fun planCompleted() {
        // Reminder alarms of a plan use its id offset by 9999
        val planId = section?.plan_id!! + 9999
        val manager: ReminderManager = ReminderManager()
        manager.cancelAlarm(this, planId)

        // Earlier sections still cancel the reminder above but show no related plans; only the
        // last section in the shared list hides the next button and fetches.
        val lastSectionId = ReadingPlansDetailsChronoActivity.planSections?.sections?.last()?.id
        if (lastSectionId == section?.id) {
            btnNext?.visibility = View.GONE

            val hud = CustomSVProgressHUD(this)
            hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

            // The HUD stays up until one of the two callbacks dismisses it.
            ReadingPlansService.getPlans({ response ->
                hud.dismiss()

                val plan = response.first { section != null && it.id == section?.plan_id }
                // related holds plan ids. If related is [4, 7], the grid gets the plans in the
                // response whose ids are 4 and 7; a null related list yields an empty grid list.
                val plansList = response.filter { relatedPlan ->
                    plan.related?.contains(relatedPlan.id) == true
                }

                val gridViewP: GridView? = findViewById(R.id.listPlansIncompleted) as GridView?

                if (plansList.isNotEmpty()) {
                    this.relatedPlans?.visibility = View.VISIBLE
                    val listPlansAdapter = ListArrayPlans(ArrayList<Plan>(plansList))
                    gridViewP?.adapter = listPlansAdapter
                    // finish() runs before the chosen plan is opened, so this screen always closes
                    // on a tap.
                    gridViewP?.setOnItemClickListener { parent, view, position, id ->
                        this.finish()
                        val plan2 = plansList[position]
                        // Plans whose username is neither empty nor the text "null" open in the
                        // details screen of their own type. The rest open the about screen, along
                        // with the referring plan's id and title.
                        if (plan2.username != "null" && plan2.username != "") {
                            ReadingPlans().goToPlanTarget(this, plan2)
                        } else {
                            val intent = Intent(this, ReadingPlansAboutActivity::class.java)
                            intent.putExtra("plan", plan2 as Serializable)
                            intent.putExtra("referer_plan_id", ReadingPlansDetailsChronoActivity.plan?.id as? Serializable)
                            intent.putExtra("referer_plan_name", ReadingPlansDetailsChronoActivity.plan?.title)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                    }
                }
            }, { error ->
                hud.dismiss()
                // The alert is posted after 500 ms, and the guard skips it if the activity is
                // finishing or destroyed by then, since a dialog needs a live window.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    if (isFinishing || isDestroyed) return@postDelayed
                    val alert = CustomAlert(this, "Error", resources.getString(R.string.genericError))
                    alert.show()
                }, 500)
            })
        }
    }

    /**
     * The first callback passes completions to the details-screen instance and keeps this screen
     * open. The second finishes this screen and then passes the selection. The third does nothing.
     */
    private fun setUpAdapter(
        groups: ArrayList<Section>,
        items: ArrayList<ArrayList<SectionContents>>,
        items2: ArrayList<ArrayList<SectionContents>>
    ) {
        val adapter = ThreeLevelList(this, groups, items, items2,
            { value, items ->
                ReadingPlansDetailsChronoActivity.instance.completeItem(value, items)
            },
            { itemSel ->
                this.finish()
                ReadingPlansDetailsChronoActivity.instance.selectItem(itemSel)
            },
            {
            }
        )

        expandableListView?.setAdapter(adapter)
        // Collapses the previously expanded group whenever a different one expands, so at most one
        // group stays open. previousGroup starts at -1, before any group has expanded.
        expandableListView?.setOnGroupExpandListener(object :
            ExpandableListView.OnGroupExpandListener {
            var previousGroup = -1

            override fun onGroupExpand(groupPosition: Int) {
                if (groupPosition != previousGroup) {
                    expandableListView!!.collapseGroup(previousGroup)
                }
                previousGroup = groupPosition
            }
        })
    }

    /**
     * Every close path, including those inside nextSection and the related-plan click, applies
     * this slide pair. Those paths call overridePendingTransition again after startActivity.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * The action bar's up arrow acts exactly like the back button, and the method reports false to
     * the caller.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }

}
