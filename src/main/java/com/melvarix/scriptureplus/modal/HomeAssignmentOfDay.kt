/*
 * A full-screen popup that pages through the required video, reference, knowhy and commentary
 * items of one reading-plan section. The constructor shows a loading indicator, inflates the
 * layout and wires the close actions, then fetches the plan's sections. Only when that fetch
 * succeeds does it build the page indicators, pager, title and prev/next buttons, dismiss the
 * loader and show the popup. Each page shown goes through setTitle, which highlights the indicator
 * and, for a logged-in user, marks the item complete and sends the new plan completion. If the
 * fetch fails, error shows an alert instead.
 */
package com.melvarix.scriptureplus.modal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.home.HomeGalleryViewPager
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.reading_plan.PlanSections
import com.melvarix.scriptureplus.models.reading_plan.Section
import com.melvarix.scriptureplus.models.reading_plan.SectionContents
import com.melvarix.scriptureplus.service.ReadingPlansService
import com.melvarix.scriptureplus.service.UsersService

class HomeAssignmentOfDay(ctx: Context, view: View, plan: Plan, section: Section, startAt: Int, callBackFullContent: () -> Unit, callBackClose: () -> Unit) {

    /**
     * Assigned in init before any listener that dismisses it can run.
     */
    lateinit var mPopupWindow:PopupWindow
    private var ctx: Context
    private var plan: Plan
    private var section: Section
    /**
     * Index of the page most recently passed to setTitle.
     */
    var position = 0
    /**
     * Filled in the getSections success callback before the first setTitle call, which needs it
     * through completeItem.
     */
    private lateinit var planSections: PlanSections
    private var loading = CustomSVProgressHUD(ctx)
    /**
     * One thin button per pager page, in page order, so indicator index equals page index.
     */
    private var arrIndicators = ArrayList<Button>()

    init {
        this.ctx = ctx
        this.plan = plan
        this.section = section
        // Shown first, so every path below must dismiss it: the success path, the outer catch, or
        // error.
        loading.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

        try {

            val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val customView = inflater.inflate(R.layout.template_modal_home_assignment_of_day, null)
            mPopupWindow =  PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            customView.findViewById<ImageView>(R.id.close).setOnClickListener {
                mPopupWindow.dismiss()
                callBackClose()
            }
            // Tapping the surrounding layout closes the popup the same way as the close icon.
            customView.findViewById<LinearLayout>(R.id.exterior).setOnClickListener {
                mPopupWindow.dismiss()
                callBackClose()
            }

            var wViewPager = customView.findViewById<ViewPager>(R.id.content_pager)
            // The pager, indicators and listeners are set up only inside this callback, because
            // completion tracking needs the fetched sections.
            ReadingPlansService.getSections(plan.id, { res ->
                planSections = res

                val btnFullContent: Button = customView.findViewById(R.id.btn_full_content)
                btnFullContent.setOnClickListener {
                    mPopupWindow.dismiss()
                    callBackFullContent()
                }


                // Only required content of these types is shown in the pager
                val arrObjectType = arrayListOf("scripture_videos", "scripture_references", "scripture_knowhys", "commentary_comments")
                // Filtering happens once, and the same list backs the adapter, titles, indicators
                // and button visibility, so their indices stay aligned.
                val arrSectionContent = ArrayList(section.content.filter { arrObjectType.contains(it.object_type) && it.required })


                var lnTab: LinearLayout = customView.findViewById(R.id.tab)
                var wDisplay = AppRun.displayWidthPixels - AppRun.pxFromDp(64)
                for(i in 0 until arrSectionContent.size){
                    var btn = Button(ctx)
                    var wMargen = 5
                    // Each indicator gets an equal share of the width minus 50 px, with 5 px
                    // margins on each side. For example, with 1000 px available and 4 items, each
                    // is 250 - 50 = 200 px wide.
                    var wBtn = (wDisplay / arrSectionContent.size) - (wMargen * 10)
                    var colorBtn: Int = R.drawable.indicator_disabled
                    btn.layoutParams = LinearLayout.LayoutParams(wBtn, AppRun.pxFromDp(8)).apply {
                        setMargins(wMargen, 0, wMargen, 0)
                    }
                    btn.setBackgroundResource(colorBtn)
                    lnTab.addView(btn)
                    arrIndicators.add(btn)
                }

                val wPagerAdapter = HomeGalleryViewPager(arrSectionContent)
                wViewPager.adapter = wPagerAdapter
                // startAt must be a valid index in the filtered list, since setTitle indexes
                // arrIndicators with it.
                wViewPager.currentItem = startAt

                // Setting the first title also marks the starting item complete for a logged-in
                // user.
                customView.findViewById<TextView>(R.id.modal_title).text = setTitle(arrSectionContent, startAt)
                visibilityButtons(customView, wViewPager, arrSectionContent, startAt)

                wViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }
                    override fun onPageSelected(position: Int) {
                        customView.findViewById<TextView>(R.id.modal_title).text = setTitle(arrSectionContent, position)
                        btnFullContent.visibility = View.GONE
                        // The full-content button shows only on the last page. For example, with 4
                        // items it appears when the current item is 3.
                        if(arrSectionContent.size == wViewPager.currentItem + 1){
                            btnFullContent.visibility = View.VISIBLE
                        }
                        visibilityButtons(customView, wViewPager, arrSectionContent, position)
                    }
                    override fun onPageScrollStateChanged(state: Int) {
                    }
                })

                val btnPrev: Button = customView.findViewById(R.id.btn_prev)
                btnPrev.setOnClickListener {
                    // Prev and next step one page. visibilityButtons hides them at the ends, so
                    // they never move past the bounds.
                    wViewPager.currentItem = wViewPager.currentItem - 1
                }
                val btnNext: Button = customView.findViewById(R.id.btn_next)
                btnNext.setOnClickListener {
                    wViewPager.currentItem = wViewPager.currentItem + 1
                }

                try{
                    // The loader is dismissed on the main thread whichever thread runs this
                    // callback.
                    Handler(Looper.getMainLooper()).post {
                        if (loading.isShowing) {
                            loading.dismiss()
                        }
                    }
                    mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)

                }catch (e: Exception){
                    e.printStackTrace()
                    callBackFullContent()

                }
            }, {
                // A failed fetch never shows the popup. error only dismisses the loader and
                // alerts.
                error()
            })


        } catch (e: Exception) {
            // Setup failures before the fetch also end in the full-content fallback after clearing
            // the loader.
            e.printStackTrace()
            Handler(Looper.getMainLooper()).post {
                if (loading.isShowing) {
                    loading.dismiss()
                }
            }
            callBackFullContent()

        }
    }

    internal fun visibilityButtons(customView: View, wViewPager: ViewPager, arrSectionContent: List<SectionContents>?, position: Int){
        // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift
        // between the first, middle and last pages.
        if(position == 0){ customView.findViewById<Button>(R.id.btn_prev).visibility = View.INVISIBLE
        }else{ customView.findViewById<Button>(R.id.btn_prev).visibility = View.VISIBLE }
        // With a null list the size comparison is false, so next stays visible.
        if(arrSectionContent?.size == position + 1){ customView.findViewById<Button>(R.id.btn_next).visibility = View.INVISIBLE
        }else{ customView.findViewById<Button>(R.id.btn_next).visibility = View.VISIBLE }
    }

    private fun completeItem(arrSectionContent: List<SectionContents>?, position: Int) {

        // The position must be within the list, which is non-null here.
        var item = arrSectionContent!![position]

        var arrCompletions = JsonArray()
        var objJsonCompletions = JsonObject()
        objJsonCompletions.addProperty("id", item.id)
        objJsonCompletions.addProperty("c", true)
        arrCompletions.add(objJsonCompletions)

        // Every content entry with a matching id is flagged, in any section. This happens before
        // the percentage is computed, so the sent value counts this item.
        for(s in planSections.sections) {
            for (c in s.content) {
                if (item.id == c.id) {
                    c.completed = true
                }
            }
        }


        val objJSON = JsonObject()
        val readingPlans = ReadingPlans()
        // The body sent has the shape {"plan_completion": <percent>, "completions": [{"id": <item
        // id>, "c": true}]}.
        val completion: Double = readingPlans.calculatePercentageContentCompleted(planSections)

        objJSON.addProperty("plan_completion", completion)
        objJSON.add("completions", arrCompletions)

        // Both the success and failure results of the request are ignored.
        ReadingPlansService.setCompletions(plan.id, objJSON, {

        }, {

        })
    }

    fun setTitle(arrSectionContent: List<SectionContents>, position: Int): String {
        // All indicators are reset first, so only the current page's indicator is enabled.
        arrIndicators.forEach {
            val colorBtn: Int = R.drawable.indicator_disabled
            it.setBackgroundResource(colorBtn)
        }
        val colorBtn: Int = R.drawable.indicator_enabled
        arrIndicators[position].setBackgroundResource(colorBtn)

        // Completion is recorded on every page view, including revisits and the initial page, but
        // only when logged in.
        if(UsersService.isLoggedIn()) { completeItem(arrSectionContent, position) }
        this.position = position
        val readingPlans = ReadingPlans()
        var title = readingPlans.getTitle(arrSectionContent, position)
        // Keeps the text after the first colon. For example, "Day 1: Genesis 1" becomes "Genesis
        // 1". With no colon, indexOf gives -1, so the whole title is kept.
        title = title.substring(title.indexOf(":")+1)
        title = title.trim()

        return title
    }

    fun error() {
        Handler(Looper.getMainLooper()).post { if (loading.isShowing) loading.dismiss() }

        // The alert is posted 500 ms later on the main thread. Its close button dismisses the
        // popup window.
        android.os.Handler(Looper.getMainLooper()).postDelayed({
            val message = Application.instance.resources.getString(R.string.getAssignmentError)
            val customAlert = CustomAlert(ctx!!, "Error", message!!)

            val buttonOK = Application.instance.resources.getString(R.string.close)
            customAlert.setButtonOK(buttonOK) {
                mPopupWindow.dismiss()
            }
            customAlert.show()
        }, 500)

    }

}
