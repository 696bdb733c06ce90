/*
 * Shows the screen reached after finishing a section of a topical reading plan. It reads the
 * finished Section from the launching intent and looks up its live state in the section list held
 * statically by ReadingPlansDetailsTopicalActivity. onCreate shows a completion badge, lists the
 * section's optional contents in a three-level expandable list, and fills the section count and
 * percentage bar. When the percentage reaches 100 the plan's reminder alarm is cancelled and, on
 * the last section, related plans are fetched and shown in a grid. The navigation buttons finish
 * this screen and open the gallery screen for a section's required content, and every finish plays
 * a slide-back transition.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.AdapterView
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
import com.melvarix.scriptureplus.models.reading_plan.Section
import com.melvarix.scriptureplus.models.reading_plan.SectionContents
import com.melvarix.scriptureplus.service.ReadingPlansService

import org.json.JSONObject

class ReadingPlansFinishTopicalActivity : ApplicationAppCompatActivityWithActionBar() {
	private var expandableListView: ExpandableListView? = null
	private var nInfoSections: TextView? = null
	private var percentComplete: TextView? = null

	/**
	 * The section this screen was opened for, taken from the "section" intent extra; the helper
	 * methods match it by id against the shared plan section list.
	 */
	var section: Section? = null

	private var relatedPlans: LinearLayout? = null

	private var btnBack: Button? = null
	private var btnNext: Button? = null
	private var btnPrev: Button? = null

	/**
	 * Set by updatePercentage during onCreate, so it is already known when onResume picks the
	 * analytics screen name.
	 */
	private var isPlanCompleted = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_reading_plans_finish_section)

		val image = findViewById<ImageView>(R.id.image)
		val imageComplete = findViewById<ImageView>(R.id.image_complete)

		nInfoSections = findViewById(R.id.n_info_sections)

		percentComplete = findViewById(R.id.percent_complete)
		expandableListView = findViewById(R.id.expandible_listview)
		relatedPlans = findViewById(R.id.relatedPlans)

		// Button
		btnBack = findViewById(R.id.btn_back)
		btnPrev = findViewById(R.id.btn_prev)
		btnNext = findViewById(R.id.btn_next)

		// Without the extra, an alert offers to close the screen. The plan image and button
		// listeners below are still set up in that case.
		if (intent.getSerializableExtra("section") != null) {
			section = intent.getSerializableExtra("section") as Section
			actionBarTitle.text = section?.title

			val pS = ReadingPlansDetailsTopicalActivity.planSections
			// The section is matched by id in the shared list, so the completion flag comes from
			// the current plan state and not from the serialized copy in the intent.
			val itemSecction = pS?.sections?.first { f -> section != null && f.id == section!!.id }

			// A null match counts as not complete. INVISIBLE keeps the badge's space in the
			// layout.
			if (itemSecction?.run { isSectionComplete } == true) {
				imageComplete.visibility = View.VISIBLE

				val anim = AnimationUtils.loadAnimation(this, R.anim.bounce)
				anim.duration = 1500
				imageComplete.startAnimation(anim)
			} else {
				imageComplete.visibility = View.INVISIBLE
			}

			// Lists the optional contents of the current section in the ExpandableListView
			loadExploreMore()
			updatePercentage()

			AppRun.reviewManager(this)
		} else {
			val alert = CustomAlert(this, "Error", resources.getString(R.string.syncError))
			alert.setButtonOK(resources.getString(R.string.try_again)) {
                finish()
            }
			alert.show()
		}

		// The screen width is read here so the chart image below can be requested at full display
		// width.
		val displayMetrics = DisplayMetrics()
		(getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)

		val imagePlan = ReadingPlansDetailsTopicalActivity.plan?.getURLOfChartPlanImage("l")
		// Uses the application context, so the image load is not tied to this activity's
		// lifecycle. The "l" argument selects which chart image URL the plan returns.
		Glide.with(Application.instance.baseContext).load(imagePlan).centerInside().placeholder(R.drawable.image_loading)
				.apply(RequestOptions().override(displayMetrics.widthPixels, 0)).into(image)

		btnBack?.setOnClickListener { finish() }
		btnNext?.setOnClickListener { nextSection() }
		btnPrev?.setOnClickListener { prevSection() }
	}

	/**
	 * Reopens the gallery on the last required content of the same section. It matches the section
	 * itself, not the one before it.
	 */
	private fun prevSection() {
		// This screen is closed first, so it is not left behind the gallery it starts.
		finish()
		var index = 0
		val sections = ReadingPlansDetailsTopicalActivity.planSections?.sections
		val size = sections!!.size
		while (index < size) {
			val item = ReadingPlansDetailsTopicalActivity.planSections?.sections!![index]
			if (section != null && item.id == section?.id) {
				val itemPS = ReadingPlansDetailsTopicalActivity.planSections?.sections!![index]
				val newContent: List<SectionContents> = itemPS.content
				// Last required content of the section
				val itemSection = newContent.last { r -> r.required!! }
				val intent = Intent(this, ReadingPlansGalleryTopicalActivity::class.java)
				intent.putExtra("section", itemPS)
				intent.putExtra("sectionContent", itemSection)
				startActivity(intent)
				break
			}
			index++
		}
	}

	/**
	 * Opens the gallery on the first required content of the section after this one. On the last
	 * section no item passes the size check, so only finish runs.
	 */
	private fun nextSection() {
		finish()
		var index = 0
		val sections = ReadingPlansDetailsTopicalActivity.planSections?.sections
		val size = sections!!.size
		while (index < size) {
			val item = ReadingPlansDetailsTopicalActivity.planSections?.sections!![index]
			// The check `size > index + 1` keeps the next-section lookup in range. With 4
			// sections, a match at index 3 fails because 4 > 4 is false.
			if (section != null && item.id == section?.id && ReadingPlansDetailsTopicalActivity.planSections?.sections!!.size > index + 1) {
				val itemPS = ReadingPlansDetailsTopicalActivity.planSections?.sections!![index + 1]
				val newContent: List<SectionContents> = itemPS.content
				val itemSection = newContent.first { r -> r.required!! }
				val intent = Intent(this, ReadingPlansGalleryTopicalActivity::class.java)
				intent.putExtra("section", itemPS)
				intent.putExtra("sectionContent", itemSection)
				startActivity(intent)
				// Called after startActivity, so this slide-forward transition is the one
				// requested for the newly started screen.
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
				break
			}
			index++
		}
	}

	/**
	 * Builds a single top-level group titled "explore further" that holds the section's
	 * non-required contents. Any exception inside, such as no matching section or a null required
	 * flag, is swallowed and leaves the list unset.
	 */
	private fun loadExploreMore() {
		if (section == null){
			return
		}
		try {
			val firstLevelArray = ArrayList<Section>()
			val secondLevelArray = ArrayList<ArrayList<SectionContents>>()
			val thirdLevelArray = ArrayList<ArrayList<SectionContents>>()

			// A synthetic group header created from an empty JSON object; only its title and
			// content are filled in.
			val section0 = Section(JSONObject())
			section0.title = resources.getString(R.string.explore_further)
			firstLevelArray.add(section0)

			val secondLevel = ArrayList<SectionContents>()

			val planSections = ReadingPlansDetailsTopicalActivity.planSections
			val currentSection = planSections?.sections?.first { p -> section != null && p.id == section!!.id }
			val planContent = currentSection?.content

			// Contents whose required flag is false are optional and go under the explore group.
			// Required contents are reached through the prev/next buttons instead.
			planContent!!.forEach {
				if (!it.required!!){
					secondLevel.add(it)
				}
			}
			section0.content = secondLevel
			secondLevelArray.add(secondLevel)

			// The adapter is attached only when at least one optional content exists, so a section
			// with only required items shows no list.
			if (secondLevel.size > 0){
				setUpAdapter(firstLevelArray, secondLevelArray, thirdLevelArray)
			}
		}catch (ignored: Exception) {

		}
	}

	private fun updatePercentage() {
		// Both counts fall back to 0 when there are no sections. For example, 5 sections with 3
		// completed fill {TOTAL} with 5 and {COMPLETED} with 3 in the string template.
		val numTotal = if (ReadingPlansDetailsTopicalActivity.planSections != null && ReadingPlansDetailsTopicalActivity.planSections!!.sections?.size!! > 0) ReadingPlansDetailsTopicalActivity.planSections!!.sections?.size else 0
		val numCompleted = if (ReadingPlansDetailsTopicalActivity.planSections != null && ReadingPlansDetailsTopicalActivity.planSections!!.sections?.size!! > 0) ReadingPlansDetailsTopicalActivity.planSections?.completedSections() else 0

		nInfoSections?.text = resources.getString(R.string.n_of_x_sections).replace("{TOTAL}", numTotal.toString()).replace("{COMPLETED}", numCompleted.toString())

		// The percentage is converted with toInt, which drops any fractional part. A value such as
		// 99.9 becomes 99 and does not count as plan completion.
		val percent = ReadingPlans().calculatePercentageContentCompleted(ReadingPlansDetailsTopicalActivity.planSections).toInt()
		percentComplete?.text = " $percent${resources.getString(R.string.percent_completed)}"

		val progressBar = findViewById<ProgressBar>(R.id.progressBar)
		// Animates the bar from 0 up to the computed percent over 1.5 seconds.
		val anim = ProgressBarAnimation(progressBar, 0, percent)
		anim.duration = 1500

		progressBar.startAnimation(anim)

		// Completion is checked on every visit to this screen, not only on the last section.
		// planCompleted itself limits the related-plans lookup to the last section.
		if (percent == 100){
			planCompleted()
			isPlanCompleted = true
		}
	}

	override fun onResume() {
		super.onResume()

		if (isPlanCompleted) {
			// Reports a different analytics screen name depending on whether the whole plan was
			// found complete in onCreate.
			FirebaseEvent.currentScreen(this, "Reading Plans Completed Plan View", "ReadingPlansCompletedPlanView", null)
		} else {
			FirebaseEvent.currentScreen(this, "Reading Plans Completed Section View", "ReadingPlansCompletedSectionView", null)
		}
	}

	private fun planCompleted() {
		// The reminder's request code is derived as plan id plus 9999, so plan 12 gives 10011.
		val requestCode = (section?.plan_id!! + 9999)
		ReminderManager().cancelAlarm(this@ReadingPlansFinishTopicalActivity, requestCode)
		// Only when the finished section is the last in the list is Next hidden and related plans
		// loaded. Earlier sections still have Next available.
		if (ReadingPlansDetailsTopicalActivity.planSections?.sections?.last()?.id == section?.id) {
			btnNext?.visibility = View.GONE

			val customProgress = CustomSVProgressHUD(this)
			customProgress.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
			ReadingPlansService.getPlans({ response ->
				customProgress.dismiss()
				// Finds this plan in the fetched list by its plan_id. The plans whose ids appear
				// in its related list become the grid entries.
				val p = response.first { plan -> section != null && plan.id == section!!.plan_id }
				val listPlans = response.filter { r -> p.related?.contains(r.id) == true }
				val list = findViewById<GridView>(R.id.listPlansIncompleted)

				if (listPlans.isNotEmpty()) {
					relatedPlans?.visibility = View.VISIBLE
					val myListPlans = ListArrayPlans(ArrayList(listPlans))
					list?.adapter = myListPlans
					list?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
						finish()
						val selectedPlan = listPlans[position]

						// A username of "null" or empty opens the plan's about screen with the
						// referring plan attached. Any other value opens the details screen of its
						// own type directly.
						if ((selectedPlan.username == "null" || selectedPlan.username == "")) {
							val intent = Intent(this, ReadingPlansAboutActivity::class.java)
							intent.putExtra("plan", selectedPlan)
							intent.putExtra("referer_plan_id", ReadingPlansDetailsTopicalActivity.plan?.id)
							intent.putExtra("referer_plan_name", ReadingPlansDetailsTopicalActivity.plan?.title)
							startActivity(intent)
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
						} else {
							ReadingPlans().goToPlanTarget(this, selectedPlan)
						}
					}
				}
			}, {
				customProgress.dismiss()

				// On failure the alert is delayed 500 ms and shown only if the activity is still
				// alive. This avoids opening a dialog on a finishing or destroyed screen.
				val handler = Handler(Looper.getMainLooper())
				handler.postDelayed({
                    if (!isFinishing && !isDestroyed) {
                        CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                    }
                }, 500)
			})
		}
	}

	private fun setUpAdapter(parent: ArrayList<Section>, first: ArrayList<ArrayList<SectionContents>>, second: ArrayList<ArrayList<SectionContents>>) {
		// The third level is passed empty. Checking an item delegates completion to the details
		// activity instance. Selecting an item closes this screen and asks the details activity to
		// open it. Group header clicks do nothing.
		val adapter = ThreeLevelList(
			this,
			parent, first, second,
			{ isChecked: Boolean, item: List<SectionContents> ->
				ReadingPlansDetailsTopicalActivity.instance.completeItem(isChecked, item)
			},
			{ item: SectionContents ->
				finish()
				ReadingPlansDetailsTopicalActivity.instance.selectItem(item)
			},
			{ _: Section ->

			})

		expandableListView?.setAdapter(adapter)

		// Keep only one group expanded at a time
		expandableListView?.setOnGroupExpandListener(object : ExpandableListView.OnGroupExpandListener {
			// Starts at -1 so that no group counts as expanded yet. Each expansion of a different
			// group collapses the previously expanded one.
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
	 * Every close, including those made by the nav buttons and list callbacks, plays the
	 * slide-back animation.
	 */
	override fun finish() {
		super.finish()
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
	}

	/**
	 * Up navigation behaves like the back button. The method returns false after delegating to
	 * onBackPressed.
	 */
	override fun onSupportNavigateUp() : Boolean {
		super.onBackPressed()   // Call the onBackPressed() method
		return false
	}
}
