/*
 * Shows the contents of one reading-plan section as swipeable pages, fetches their details from
 * ReadingPlansService and marks each page completed as it is shown. onCreate reads the section and
 * an optional opened content from the intent, then loadContent fills the pager and selects the
 * opened item. Every page shown, from loadContent or from the pager listener, runs the same steps
 * in the same order: set the title, mark it complete, rebind the buttons, log to analytics and
 * prepare the share text. The Next and Prev buttons move within the list, and at either end they
 * leave for the finish screen or for the previous section.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.adapter.reading_plan.expandable_list.GalleryViewPager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.Share
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.models.reading_plan.Section
import com.melvarix.scriptureplus.models.reading_plan.SectionContents
import com.melvarix.scriptureplus.service.ReadingPlansService

class ReadingPlansGalleryChronoActivity : ApplicationAppCompatActivityWithActionBar() {
    private var section: Section? = null
    internal var sectionContent: SectionContents? = null
    internal var arrSectionContent: List<SectionContents>? = null
    private var btnBack:Button? = null
    private var btnNext:Button? = null
    private var btnPrev:Button? = null
    internal var contentPager:ViewPager? = null
    var shareTitles: String? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_plans_gallery)
        actionBarTitle!!.text = ""

        if(intent.getSerializableExtra("section") !== null){
            section = intent.getSerializableExtra("section") as Section
            if (intent.getSerializableExtra("sectionContent") !== null){
                sectionContent = intent.getSerializableExtra("sectionContent") as SectionContents
                // Only contents whose required flag matches the opened content are paged, so
                // opening a required item leaves the optional ones out.
                arrSectionContent = section?.content?.filter { content -> content.required == sectionContent?.required }
            } else {
                // Without an opened content, every content of the section is paged.
                arrSectionContent = section?.content
            }

        }

        contentPager = this.findViewById(R.id.content_pager) as ViewPager?


        loadContent()

        btnBack = this.findViewById(R.id.btn_back) as Button?
        btnPrev = this.findViewById(R.id.btn_prev) as Button?
        btnNext = this.findViewById(R.id.btn_next) as Button?

        btnBack?.setOnClickListener { finish() }
        contentPager?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            override fun onPageScrollStateChanged(i: Int) {}

            override fun onPageSelected(i: Int) {
                // The steps here repeat the tail of loadContent's success callback, so a change to
                // one needs the same change in the other.
                actionBarTitle!!.text = ReadingPlans().getTitle(arrSectionContent, i)
                completeItem(i)
                setButtons(i)
                ReadingPlans().firebaseContentLog(this@ReadingPlansGalleryChronoActivity, arrSectionContent!![i]!!)
                ReadingPlans().setShareContent(arrSectionContent!![i]!!) { titles, shareMessage ->
                    this@ReadingPlansGalleryChronoActivity.shareMessage = shareMessage
                    this@ReadingPlansGalleryChronoActivity.shareTitles = titles
                }
            }
        })
    }

    /**
     * Click handlers are rebound on each selection because their target depends on position. On
     * the last page (position + 1 == size, e.g. 4 of 4), Next leaves for the finish screen. On the
     * first page, Prev goes back a section. Anywhere else, both buttons only move the pager.
     */
    internal fun setButtons(position: Int){
        if(arrSectionContent != null && position + 1 == arrSectionContent!!.size ){
            btnNext?.setOnClickListener { nextSection() }
        }else{
            btnNext?.setOnClickListener { nextContent() }
        }

        // True only at position 0.
        if(position + 1 == 1){
            btnPrev?.setOnClickListener { prevSection() }
        }else{
            btnPrev?.setOnClickListener { prevContent() }
        }
    }


    private fun nextSection(){
        // super.finish() skips the slide-back animation of the overriding finish, so only the
        // slide-forward transition below plays.
        super.finish()
        val intent = Intent(this, ReadingPlansFinishChronoActivity::class.java)
        intent.putExtra("section", section!!)
        startActivity(intent)
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    private fun prevSection(){
        // The overriding finish runs first with its slide-back animation. The previous section
        // opens only when the opened content was required.
        finish()

        // Opens the previous section at its last required content
        if(sectionContent != null && sectionContent!!.required){
            // The loop finds this section's index in the plan held by
            // ReadingPlansDetailsChronoActivity. For the first section, i > 0 fails and nothing
            // opens.
            for (i in 0 until ReadingPlansDetailsChronoActivity.planSections!!.sections!!.size) {
                val section = ReadingPlansDetailsChronoActivity.planSections!!.sections!![i]
                if(i > 0 && this.section != null && section.id == this.section!!.id) {
                    val previousSection = ReadingPlansDetailsChronoActivity.planSections!!.sections!![i - 1]

                    val intent = Intent(this, ReadingPlansGalleryChronoActivity::class.java)
                    intent.putExtra("section", previousSection)
                    // Passing the last required content makes onCreate page only required contents
                    // and makes loadContent select that final item.
                    intent.putExtra("sectionContent", previousSection.content.last { content -> content.required })
                    startActivity(intent)
                    return
                }
            }
        }

    }

    private fun nextContent(){
        try {
            if (contentPager != null) {
                // Only moves the pager; the onPageSelected callback then does the per-page work.
                // Any exception is ignored.
                contentPager!!.currentItem = contentPager!!.currentItem + 1
            }
        } catch (ex: Exception){}
    }

    private fun prevContent(){
        try {
            if (contentPager != null) {
                contentPager!!.currentItem = contentPager!!.currentItem - 1
            }
        } catch (ex: Exception){}
    }

    /**
     * Needs a section from the intent. A progress HUD covers the fetch, and both callbacks dismiss
     * it before doing anything else.
     */
    private fun loadContent(){
        if(section != null){
            val hud = CustomSVProgressHUD(this)
            hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

            ReadingPlansService.getSectionsContents(section!!.plan_id!!, section!!.id!!, { jsonObject ->
                hud.dismiss()
                // Every content takes its detail from the single response before the adapter is
                // built, because the pages render from json_detail_object.
                for(i in 0 until arrSectionContent!!.size){
                    arrSectionContent!![i]!!.json_detail_object = ReadingPlans().getJsonDetail(arrSectionContent!![i]!!, jsonObject)
                }
                if(contentPager != null) {
                    // The adapter gets a new list holding the same content objects.
                    contentPager!!.adapter = GalleryViewPager(ArrayList(arrSectionContent!!))
                }

                // Index of the opened content, or the list size when it isn't in the list
                var tmp = arrSectionContent!!.size
                for(i in 0 until arrSectionContent!!.size){
                    if(arrSectionContent!![i]!!.id == sectionContent?.id) {
                        tmp = i
                        break
                    }
                }


                // When no id matches, tmp equals the list size, e.g. 5 for five contents. The
                // lines below read currentItem back rather than using tmp, since ViewPager keeps
                // the index within its pages.
                contentPager?.currentItem = tmp
                // Runs the onPageSelected steps for the first page shown.
                actionBarTitle!!.text = ReadingPlans().getTitle(arrSectionContent, contentPager!!.currentItem)
                setButtons(contentPager!!.currentItem)
                completeItem(contentPager!!.currentItem)

                ReadingPlans().firebaseContentLog(this, arrSectionContent!![contentPager!!.currentItem]!!)
                ReadingPlans().setShareContent(arrSectionContent!![contentPager!!.currentItem]!!) { titles, shareMessage ->
                    this@ReadingPlansGalleryChronoActivity.shareMessage = shareMessage
                    this@ReadingPlansGalleryChronoActivity.shareTitles = titles
                }

            }, {
                hud.dismiss()
                // The error alert is posted 500 ms after the HUD is dismissed.
                Handler(Looper.getMainLooper()).postDelayed({
                    val alert = CustomAlert(this, "Error", resources.getString(R.string.genericError))
                    alert.show()
                }, 500)

            })
        }else{
            // With no section in the intent there is nothing to fetch, so the alert's button
            // closes the screen.
            val alert = CustomAlert(this, "Error", resources.getString(R.string.syncError))
            alert.setButtonOK(resources.getString(R.string.try_again)){ finish() }
            alert.show()
        }
    }

    /**
     * Marks the content at position as completed in two places: the plan sections shared by
     * ReadingPlansDetailsChronoActivity and this activity's own section, which was deserialized
     * from the intent. It then sends that one completion with the overall plan percentage. Any
     * exception, e.g. a null planSections, is swallowed, so nothing is sent.
     */
    internal fun completeItem(position: Int){
        try {
            val currentSectionContent = arrSectionContent?.get(position)
            for(i in 0 until ReadingPlansDetailsChronoActivity.planSections!!.sections!!.size){
                for (sectionContent in ReadingPlansDetailsChronoActivity.planSections!!.sections!![i].content!!) {
                    if (currentSectionContent != null) {
                        if(sectionContent.id == currentSectionContent.id) {
                            sectionContent.completed = true
                        }
                    }
                }
            }

            for (sectionContent in section!!.content!!) {
                if (currentSectionContent != null) {
                    if(sectionContent.id == currentSectionContent.id) {
                        sectionContent.completed = true
                    }
                }
            }



            // The payload is {"plan_completion": p, "completions": [{"id": id, "c": true}]}, with
            // one entry for the current content only.
            val arr =JsonArray()
            val obj = JsonObject()
            obj.addProperty("id", currentSectionContent?.id)
            obj.addProperty("c", true)
            arr.add(obj)

            val jsonObject = JsonObject()
            // The percentage is computed after marking, so it already counts this content.
            val percentageCompleted = ReadingPlans().calculatePercentageContentCompleted(ReadingPlansDetailsChronoActivity.planSections)

            jsonObject.addProperty("plan_completion", percentageCompleted)
            jsonObject.add("completions", arr)

            ReadingPlansService.setCompletions(ReadingPlansDetailsChronoActivity.plan!!.id!!, jsonObject,{
                // The progress event is logged only when the service reports success; failures are
                // ignored.
                FirebaseEvent.readingPlanProgress(ReadingPlansDetailsChronoActivity.plan!!.id!!, ReadingPlansDetailsChronoActivity.plan!!.title!!,percentageCompleted.toFloat(), ReadingPlansDetailsChronoActivity.plan!!.type!!)
            }, {})
        } catch (ex: Exception){}

    }

    override fun finish() {
        super.finish()
        // Every exit through this override, such as the back button, plays the slide-back
        // animation.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation acts the same as the back key.
        super.onBackPressed()

        return false
    }

    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "Reading Plans Content Gallery View", "ReadingPlansContentGalleryView", null)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.header_sharing, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.share) {
            try {
                // With non-empty titles, the titles and message are shared as text; otherwise the
                // message alone is shared through Share.url.
                if (shareTitles != null && !shareTitles!!.isEmpty()) {
                    Share(this).text(shareTitles!!, shareMessage)
                } else {
                    Share(this).url(shareMessage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return super.onOptionsItemSelected(item)
    }

}
