/*
 * Shows the contents of one reading-plan section as swipeable pages and records each page that is
 * viewed as completed. onCreate reads the section, and optionally a selected content, from the
 * intent. loadContent fetches detail data, fills the pager and opens it at the selected content.
 * Each page change updates the title, the share text, analytics and the Prev/Next targets. It also
 * marks that content complete in the shared planSections of ReadingPlansDetailsTopicalActivity and
 * on the server. Next on the last page opens the finish screen, and Prev on the first page may
 * reopen the previous section.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuInflater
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

class ReadingPlansGalleryTopicalActivity : ApplicationAppCompatActivityWithActionBar() {

    private var section: Section? = null
    /**
     * The pages actually shown. When a sectionContent was passed in, this is only the part of
     * section.content that shares its required flag.
     */
    private var arrSectionContent: List<SectionContents>? = null
    private var contentPager: ViewPager? = null
    private var btnBack: Button? = null
    private var btnPrev: Button? = null
    private var btnNext: Button? = null
    /**
     * The content the user opened. Its required flag filters the pages, and its id picks the
     * starting page.
     */
    private var sectionContent : SectionContents? = null
    /**
     * Filled by the setShareContent callbacks. When null or empty, sharing sends only the message
     * through Share.url.
     */
    var shareTitles: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reading_plans_gallery)

        actionBarTitle.text = ""

        if (intent.getSerializableExtra("section") != null) {
            section = intent.getSerializableExtra("section") as Section

            if (intent.getSerializableExtra("sectionContent") != null) {
                sectionContent = intent.getSerializableExtra("sectionContent") as SectionContents
                // Example: if the selected content has required == true, only required contents
                // are paged. A null required keeps only contents whose required is also null.
                arrSectionContent = section!!.content?.filter { it.required == sectionContent?.required }

            } else {
                arrSectionContent = section!!.content
            }
        }

        contentPager = findViewById(R.id.content_pager)

        loadContent()

        btnBack = findViewById(R.id.btn_back)
        btnPrev = findViewById(R.id.btn_prev)
        btnNext = findViewById(R.id.btn_next)

        btnBack?.setOnClickListener {
            finish()
        }

        contentPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Repeats the first-page steps of loadContent for the newly selected page.
            // completeItem posts a completion on every selection, including pages visited before.
            override fun onPageSelected(position: Int) {
                actionBarTitle.text = ReadingPlans().getTitle(arrSectionContent, position)

                completeItem(position)
                ReadingPlans().firebaseContentLog(this@ReadingPlansGalleryTopicalActivity, arrSectionContent?.get(position))
                ReadingPlans().setShareContent(arrSectionContent!![position]){ title: String?, message: String ->
                    setShareMessage(message)
                    shareTitles = title
                }
                setButtons(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

    }

    /**
     * Rebinds both click listeners for the given page, so it must run after every page change.
     * Example with 3 pages: at position 2 Next opens the finish screen, and at position 0 Prev
     * goes to the previous section. A single page gets both section handlers.
     */
    fun setButtons(position : Int) {

        // When arrSectionContent is null the size is null and never matches, so Next only pages
        // forward.
        if (position + 1 == arrSectionContent?.size) {
            btnNext?.setOnClickListener {
                nextSection()
            }
        } else {
            btnNext?.setOnClickListener {
                nextContent()
            }
        }

        if (position + 1 == 1) {
            btnPrev?.setOnClickListener {
                prevSection()
            }
        } else {
            btnPrev?.setOnClickListener {
                prevContent()
            }
        }

    }

    private fun nextSection() {
        // Calls super.finish, so the slide-right exit of the overridden finish is skipped and the
        // forward slide below is used instead.
        super.finish()

        var intent = Intent(this, ReadingPlansFinishTopicalActivity::class.java)
        intent.putExtra("section", section!!)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Acts only when the pages came from a required selected content; otherwise it only closes
     * this screen. It finds this section's index in planSections and opens the preceding section
     * at its last required content. Example: a section at index 2 opens index 1, while a section
     * at index 0 opens nothing.
     */
    private fun prevSection() {
        finish()

        if (sectionContent != null && sectionContent!!.required == true) {

            for (i in 0 until (ReadingPlansDetailsTopicalActivity.planSections?.sections?.size)!!) {

                val section = ReadingPlansDetailsTopicalActivity.planSections?.sections!![i]

                if (i > 0 && this.section != null && section.id == this.section?.id) {
                    val section_2 = ReadingPlansDetailsTopicalActivity.planSections?.sections!![i - 1]

                    var intent = Intent(this, ReadingPlansGalleryTopicalActivity::class.java)
                    intent.putExtra("section", section_2)
                    intent.putExtra("sectionContent", section_2.content!!.last { it.required == true })
                    startActivity(intent)

                    break
                }
            }

        }

    }

    private fun nextContent() {
        try {
            // ViewPager clamps the index to its page range. The catch covers a null pager, whose
            // currentItem!! throws.
            contentPager?.currentItem = contentPager?.currentItem!! + 1
        } catch (e: Exception) {
        }

    }

    private fun prevContent() {
        try {
            contentPager?.currentItem = contentPager?.currentItem!! - 1
        } catch (e: Exception) {
        }

    }

    /**
     * On success, each content gets its json_detail_object from the response before the adapter is
     * built, so the pages can show details. Without a section, an alert with a try-again button
     * closes the screen.
     */
    private fun loadContent() {

        if (section != null) {

            var hud: CustomSVProgressHUD = CustomSVProgressHUD(this)
            hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

            ReadingPlansService.getSectionsContents(section?.plan_id!!, section?.id!!, {
                hud.dismiss()

                for (content: SectionContents in arrSectionContent!!) {
                    content.json_detail_object =
                        ReadingPlans().getJsonDetail(content, it)
                }

                // The adapter gets a new list, but the SectionContents objects in it are the same
                // ones held in arrSectionContent.
                contentPager?.adapter = GalleryViewPager(ArrayList(arrSectionContent!!))

                // Position of the selected content; the first page when it is not in the list
                var index: Int = 0
                for (content: SectionContents in arrSectionContent!!) {
                    if (sectionContent != null && content.id == sectionContent!!.id) {
                        break
                    }
                    index++
                }
                // Example: with 4 contents and no match, the loop ends with index 4, which is
                // reset to 0.
                if (index == arrSectionContent!!.size) {
                    index = 0
                }

                contentPager?.currentItem = index

                // These steps duplicate onPageSelected, because no page change is reported when
                // the pager starts at page 0.
                actionBarTitle.text = ReadingPlans().getTitle(arrSectionContent, contentPager?.currentItem!!)

                setButtons(contentPager?.currentItem!!)
                ReadingPlans().firebaseContentLog(this as Activity, arrSectionContent?.get(contentPager?.currentItem!!))
                ReadingPlans().setShareContent(arrSectionContent?.get(contentPager?.currentItem!!)!!){ title: String?, message: String ->
                    setShareMessage(message)
                    shareTitles = title
                }
                completeItem(contentPager?.currentItem!!)

            }, {
                hud.dismiss()
                // The error alert is posted to the main looper 500 ms after the HUD is dismissed.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    CustomAlert(
                        this@ReadingPlansGalleryTopicalActivity,
                        "Error",
                        this@ReadingPlansGalleryTopicalActivity.resources.getString(R.string.genericError)
                    ).show()
                }, 500)
            })

        } else {
            val alert = CustomAlert(this,"Error", this.resources.getString(R.string.syncError))
            alert.setButtonOK(this.resources.getString(R.string.try_again)){
                finish()
            }
            alert.show()
        }
    }

    /**
     * Marks the content at position as completed in every matching entry of the shared
     * planSections and of this section. It then sends one completion along with the plan
     * percentage. The percentage is computed after the marking, so it already counts this item.
     * Any exception, such as a null plan or an out-of-range position, is caught and ignored.
     */
    fun completeItem(position: Int) {
        try {
            val content: SectionContents? = arrSectionContent?.get(position)

            for (sec in ReadingPlansDetailsTopicalActivity.planSections?.sections!!) {

                for (cont in sec.content!!) {
                    if (content != null && cont.id == content.id) {
                        cont.completed = true
                    }
                }

            }

            for (cont in section?.content!!) {
                if (content != null && cont.id == content.id) {
                    cont.completed = true
                }
            }

            // The request body is {"plan_completion": percentage, "completions": [{"id": content
            // id, "c": true}]}.
            val sections_contents: JsonArray = JsonArray()
            val item: JsonObject = JsonObject()

            item.addProperty("id", content?.id)
            item.addProperty("c", true)

            sections_contents.add(item)

            val params: JsonObject = JsonObject()
            val percentage = ReadingPlans().calculatePercentageContentCompleted(ReadingPlansDetailsTopicalActivity.planSections)
            params.addProperty("plan_completion", percentage)
            params.add("completions", sections_contents)

            ReadingPlansService.setCompletions(ReadingPlansDetailsTopicalActivity.plan?.id!!,
                params,{
                    // The progress analytics event is sent only after the server accepts the
                    // completion, and failures are ignored.
                    FirebaseEvent.readingPlanProgress(ReadingPlansDetailsTopicalActivity.plan?.id!!, ReadingPlansDetailsTopicalActivity.plan?.title!!, percentage.toFloat(), ReadingPlansDetailsTopicalActivity.plan?.type!!)
                },{})
        } catch (error: Exception) { }
    }

    override fun finish() {
        super.finish()
        // Every close uses the left-slide animation, so Back, Up and prevSection all look like
        // backward navigation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like the system Back.
        super.onBackPressed()
        return false
    }

    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "Reading Plans Content Gallery View", "ReadingPlansContentGalleryView", null)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.header_sharing, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        // With a title, text sharing is used; otherwise only the message is shared as a URL.
        // Errors are printed and the menu handling continues.
        if (id == R.id.share) {
            try {
                if (shareTitles.isNullOrEmpty()) {
                    Share(this).url(getShareMessage())

                } else {
                    Share(this).text(shareTitles!!, getShareMessage())

                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
