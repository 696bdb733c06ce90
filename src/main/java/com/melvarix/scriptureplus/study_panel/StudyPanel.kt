/*
 * Drives a bottom study panel that sorts the notes of the chosen verse into four categories
 * (video, image, insights, historical), enables and styles one button per category, and fills one
 * recycler adapter per category. initialize must run first: it binds the views from MainActivity
 * and sets isInitialized, which gates clearContent, clearSelection and loadContentOnVerse.
 * loadContentOnVerse fetches the chapter content, keeps the per-key note map in mapViewContent,
 * reloads the adapters, then opens a category. It reopens the category remembered in the
 * "selectedContentType" preference, or else the first non-empty one. Each load method records its
 * category, resets every panel through clearSelection, then shows its own panel. The listeners and
 * goTo methods start detail activities, passing the verse id and the element id.
 */
package com.melvarix.scriptureplus.study_panel

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvarix.scriptureplus.GalleryImageActivity
import com.melvarix.scriptureplus.GalleryInsightActivity
import com.melvarix.scriptureplus.GalleryVideoActivity
import com.melvarix.scriptureplus.HistoryTabBioListActivity
import com.melvarix.scriptureplus.HistoryTabGeoLocationActivity
import com.melvarix.scriptureplus.HistoryTabSpeakerActivity
import com.melvarix.scriptureplus.MainActivity
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.notes.AbstractContent
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.models.notes.VideoObj
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.BookmarkService
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.LogService
import com.melvarix.scriptureplus.service.OptionsService

import java.io.Serializable

/**
 * The recycler view and adapter fields are not assigned anywhere in this class, so they stay null
 * until set from outside, and every call on them is skipped by the safe calls until then.
 */
class StudyPanel {

    /**
     * Host activity, set by initialize; it supplies findViewById, resources, startActivity and the
     * selectedVerse read by the navigation methods.
     */
    var main: MainActivity? = null

    private var titleVerseView: TextView? = null

    private var noContentVerseBottomView: TextView? = null
    private var viewLayoutVideo: LinearLayout? = null
    private var viewLayoutImage: LinearLayout? = null
    private var viewLayoutInsights: LinearLayout? = null
    private var viewLayoutHistorical: LinearLayout? = null

    var btnVideo: Button? = null
    var btnImage: Button? = null
    var btnInsights: Button? = null
    var btnHistorical: Button? = null

    var recyclerViewImage: RecyclerView? = null
    var recyclerViewVideo: RecyclerView? = null
    var recyclerViewInsights: RecyclerView? = null
    var recyclerViewHistorical: RecyclerView? = null
    var adapterContentImage: BottomContentRecyclerView? = null
    var adapterContentVideo: BottomContentRecyclerView? = null
    var adapterContentInsights: BottomContentRecyclerView? = null
    var adapterContentHistorical: BottomContentRecyclerView? = null
    private var isInitialized = false


    /**
     * Read once when the object is built, so a category chosen in an earlier session is reopened;
     * null means none was chosen, and loadContentOnVerse then picks the first non-empty category.
     * The values written here are "video", "image", "insight" and "historical".
     */
    private var selectedContentType: String? = AppRun.getPreferenceString("selectedContentType")
    /**
     * Note lists keyed by type, as returned by setNotesToContainer for the current verse; null
     * before any verse loads or after clearContent. Every key read below uses !!, so the map is
     * expected to contain all of these keys, even when a list is empty.
     */
    private var mapViewContent: HashMap<String, ArrayList<AbstractContent>>? = null


    fun initialize(main: MainActivity) {
        this.main = main
        // The nullable casts turn a missing view id into a null field instead of an exception.
        btnVideo = main.findViewById<View>(R.id.btn_bottom_view_video) as Button?
        btnImage = main.findViewById<View>(R.id.btn_bottom_view_image) as Button?
        btnInsights = main.findViewById<View>(R.id.btn_bottom_view_insights) as Button?
        btnHistorical = main.findViewById<View>(R.id.btn_bottom_view_historical) as Button?
        titleVerseView = main.findViewById<View>(R.id.txt_bottom_view_content_verse) as TextView?
        noContentVerseBottomView = main.findViewById<View>(R.id.txt_no_content) as TextView?
        viewLayoutVideo = main.findViewById<View>(R.id.bottom_view_content_video) as LinearLayout?
        viewLayoutImage = main.findViewById<View>(R.id.bottom_view_content_image) as LinearLayout?
        viewLayoutInsights = main.findViewById<View>(R.id.bottom_view_content_insights) as LinearLayout?
        viewLayoutHistorical = main.findViewById<View>(R.id.bottom_view_content_historical) as LinearLayout?
        isInitialized = true

        try {
            // The orientation decides which helper gets this instance; any exception it throws is
            // swallowed, so the view fields bound above stay in place.
            if (!AppRun.isOrientationLandscape()) {
                StudyPanelPortrait(this).initialize()
            } else {
                StudyPanelLandscape(this).initialize()
            }
        } catch (e: Exception) {
            //do nothing
        }

    }


    /**
     * Runs first in loadContentOnVerse, so every category starts disabled and later steps only
     * enable the ones that have notes for the new verse.
     */
    private fun clearButtons() {
        btnHistorical?.isEnabled = false
        btnInsights?.isEnabled = false
        btnImage?.isEnabled = false
        btnVideo?.isEnabled = false

        btnHistorical?.setBackgroundResource(R.drawable.btn_bottom_view_historical_disabled)
        btnInsights?.setBackgroundResource(R.drawable.btn_bottom_view_insights_disabled)
        btnImage?.setBackgroundResource(R.drawable.btn_bottom_view_image_disabled)
        btnVideo?.setBackgroundResource(R.drawable.btn_bottom_view_play_disabled)

        titleVerseView?.text = ""

        // Empty lists are passed instead of null, so the adapters are cleared rather than left
        // with the previous verse's items.
        adapterContentImage?.reloadItems(ArrayList<AbstractContent>())
        adapterContentInsights?.reloadItems(ArrayList<AbstractContent>())
        adapterContentVideo?.reloadItems(ArrayList<AbstractContent>())
        adapterContentHistorical?.reloadItems(ArrayList<AbstractContent>())

        recyclerViewInsights?.adapter?.notifyDataSetChanged()
        recyclerViewImage?.adapter?.notifyDataSetChanged()
        recyclerViewVideo?.adapter?.notifyDataSetChanged()
        recyclerViewHistorical?.adapter?.notifyDataSetChanged()
    }

    /**
     * Only drops the map; button enabled state and adapter items are left untouched. Afterwards
     * clearSelection gives every button its disabled background, and each load method leaves the
     * no-content text visible.
     */
    fun clearContent() {
        if (isInitialized) {
            mapViewContent =  null
        }
    }

    /**
     * Hides all four panels, shows the no-content text, and recomputes each button background from
     * the map. This also removes a "selected" background left by an earlier load call, which is
     * why each load method calls this first and then marks its own button.
     */
    fun clearSelection() {
        if (isInitialized) {
            viewLayoutVideo?.visibility = View.GONE
            viewLayoutImage?.visibility = View.GONE
            viewLayoutInsights?.visibility = View.GONE
            viewLayoutHistorical?.visibility = View.GONE
            noContentVerseBottomView?.visibility = View.VISIBLE

            val map = mapViewContent
            // Example: 0 images and 2 charts still give the image button its normal background,
            // because either list being non-empty is enough.
            if (map != null && (map["scripture_images"]!!.size > 0 || map["scripture_charts"]!!.size > 0))
                btnImage?.setBackgroundResource(R.drawable.btn_bottom_view_image)
            else
                btnImage?.setBackgroundResource(R.drawable.btn_bottom_view_image_disabled)

            if (map != null && map["scripture_videos"]!!.size > 0)
                btnVideo?.setBackgroundResource(R.drawable.btn_bottom_view_play)
            else
                btnVideo?.setBackgroundResource(R.drawable.btn_bottom_view_play_disabled)

            // The historical group is speakers, location, timeline, bios and geo_locations; it has
            // to match the keys tested in loadHistorical and merged in loadContentOnVerse.
            if (map != null && (map["scripture_speakers"]!!.size > 0 || map["scripture_location"]!!.size > 0
                || map["scripture_timeline"]!!.size > 0 || map["scripture_bios"]!!.size > 0 || map["geo_locations"]!!.size > 0))
                btnHistorical?.setBackgroundResource(R.drawable.btn_bottom_view_historical)
            else
                btnHistorical?.setBackgroundResource(R.drawable.btn_bottom_view_historical_disabled)

            // The insights group is six keys; it has to match loadInsights and the insight merge
            // in loadContentOnVerse.
            if (map != null && (map["scripture_knowhys"]!!.size > 0 || map["scripture_quotes"]!!.size > 0 || map["scripture_qas"]!!.size > 0 ||
                map["scripture_commentarys"]!!.size > 0 || map["scripture_pgpinsightpost"]!!.size > 0 || map["evc_evidences"]!!.size > 0))
                btnInsights?.setBackgroundResource(R.drawable.btn_bottom_view_insights)
            else
                btnInsights?.setBackgroundResource(R.drawable.btn_bottom_view_insights_disabled)
        }
    }

    /**
     * Stores the choice in the field and the preference, so the next verse, and a new StudyPanel,
     * reopen videos.
     */
    fun loadVideos() {
        selectedContentType = "video"
        AppRun.setPreferenceString("selectedContentType", "video")
        clearSelection()
        // When there are no videos the panel is still shown below, but the no-content text that
        // clearSelection made visible stays on.
        if (mapViewContent != null && mapViewContent!!["scripture_videos"]!!.size > 0) {
            noContentVerseBottomView?.visibility = View.GONE

            // Looks the button up again by the same id that initialize used, and casts it without
            // a null check.
            val btnVideo = main!!.findViewById<View>(R.id.btn_bottom_view_video) as Button
            btnVideo.setBackgroundResource(R.drawable.btn_bottom_view_play_selected)
            // Sends the video list to LogService only when the list is non-empty.
            LogService.videoFirebaseAsync(mapViewContent!!["scripture_videos"]!!)

        }

        // Shown in both cases, so the panel stays on the video category even with nothing to show.
        viewLayoutVideo?.visibility = View.VISIBLE
        // The header text is set on every call, whether or not content exists.
        val txtContentType = main!!.findViewById<View>(R.id.txt_bottom_view_content_type) as TextView
        txtContentType.text = main!!.resources.getText(R.string.bv_videos)
    }


    fun loadImages() {
        selectedContentType = "image"
        AppRun.setPreferenceString("selectedContentType", "image")
        clearSelection()
        // Images and charts both count toward this category, but only the scripture_images list is
        // passed to the logging call below.
        if (mapViewContent != null && (mapViewContent!!["scripture_images"]!!.size > 0 || mapViewContent!!["scripture_charts"]!!.size > 0)) {
            noContentVerseBottomView?.visibility = View.GONE
            val btnImage = main!!.findViewById<View>(R.id.btn_bottom_view_image) as Button
            btnImage.setBackgroundResource(R.drawable.btn_bottom_view_image_selected)
            LogService.imageFirebaseAsync(mapViewContent!!["scripture_images"]!!)
        }
        viewLayoutImage?.visibility = View.VISIBLE
        val txtContentType = main!!.findViewById<View>(R.id.txt_bottom_view_content_type) as TextView
        txtContentType.text = main!!.resources.getText(R.string.bv_images)
    }

    fun loadInsights() {
        selectedContentType = "insight"
        AppRun.setPreferenceString("selectedContentType", "insight")
        clearSelection()

        // Any one of the six insight lists being non-empty is enough to mark the button as
        // selected and to log.
        if (mapViewContent != null && (mapViewContent!!["scripture_knowhys"]!!.size > 0 || mapViewContent!!["scripture_quotes"]!!.size > 0 ||
               mapViewContent!!["scripture_qas"]!!.size > 0 || mapViewContent!!["scripture_commentarys"]!!.size > 0 || mapViewContent!!["scripture_pgpinsightpost"]!!.size > 0 || mapViewContent!!["evc_evidences"]!!.size > 0)) {
            noContentVerseBottomView?.visibility = View.GONE
            val btnInsight = main!!.findViewById<View>(R.id.btn_bottom_view_insights) as Button
            btnInsight.setBackgroundResource(R.drawable.btn_bottom_view_insights_selected)

            // The lists are passed in the order knowhys, commentarys, quotes, qas, pgpinsightpost,
            // evc_evidences; this order has to line up with the parameters of
            // insightsFirebaseAsync.
            LogService.insightsFirebaseAsync(mapViewContent!!["scripture_knowhys"],
                mapViewContent!!["scripture_commentarys"], mapViewContent!!["scripture_quotes"], mapViewContent!!["scripture_qas"], mapViewContent!!["scripture_pgpinsightpost"], mapViewContent!!["evc_evidences"])

        }

        viewLayoutInsights?.visibility = View.VISIBLE
        val txtContentType = main!!.findViewById<View>(R.id.txt_bottom_view_content_type) as TextView
        txtContentType.text = main!!.resources.getText(R.string.bv_insights)
    }

    fun loadHistorical() {

        selectedContentType = "historical"
        AppRun.setPreferenceString("selectedContentType", "historical")
        clearSelection()
        // Any one of the five historical lists being non-empty is enough to mark the button as
        // selected and to log.
        if (mapViewContent != null && (mapViewContent!!["scripture_speakers"]!!.size > 0 || mapViewContent!!["scripture_location"]!!.size > 0 || mapViewContent!!["scripture_timeline"]!!.size > 0 || mapViewContent!!["scripture_bios"]!!.size > 0 || mapViewContent!!["geo_locations"]!!.size > 0)) {
            noContentVerseBottomView?.visibility = View.GONE

            val btnHistorical = main!!.findViewById<View>(R.id.btn_bottom_view_historical) as Button
            btnHistorical.setBackgroundResource(R.drawable.btn_bottom_view_historical_selected)
            LogService.historicalFirebaseAsync( mapViewContent!!["scripture_speakers"], mapViewContent!!["scripture_location"],
                mapViewContent!!["scripture_timeline"],  mapViewContent!!["scripture_bios"], mapViewContent!!["geo_locations"])
        }
        viewLayoutHistorical?.visibility = View.VISIBLE
        val txtContentType = main!!.findViewById<View>(R.id.txt_bottom_view_content_type) as TextView
        txtContentType.text = main!!.resources.getText(R.string.bv_historical)
    }

    ////LISTENERS
    val goToGalleryVideoActivity: BottomContentRecyclerView.OnItemClickListener = object : BottomContentRecyclerView.OnItemClickListener {
        // The cast to VideoObj throws ClassCastException for any other item type, so this listener
        // is only fit for the video adapter.
        override fun onItemClicked(item: AbstractContent) {
            val itemVideo = item as VideoObj
            val intent = Intent(main, GalleryVideoActivity::class.java)
            // The cast to Serializable? selects the Serializable overload of putExtra and lets a
            // null id through when no verse is selected.
            intent.putExtra("verse_id", main?.selectedVerse?.id as Serializable?)
            intent.putExtra("element_id", itemVideo.id)
            main?.startActivity(intent)
            // Called right after startActivity, so the new screen slides in from the right.
            main?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        }
    }

    val goToGalleryImageActivity: BottomContentRecyclerView.OnItemClickListener = object : BottomContentRecyclerView.OnItemClickListener {
        // The cast to MediaImage throws ClassCastException for any other item type.
        override fun onItemClicked(item: AbstractContent) {
            val itemImage = item as MediaImage
            val intent = Intent(main, GalleryImageActivity::class.java)
            intent.putExtra("verse_id", main?.selectedVerse?.id as Serializable?)
            intent.putExtra("element_id", itemImage.id)
            main?.startActivity(intent)
            main?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        }
    }

    /**
     * The type extra carries the insight kind next to the element id, because one activity serves
     * every insight list.
     */
    fun goToInsightsGalleryInsightActivity(elementId: Int, type: String) {
        val intent = Intent(main, GalleryInsightActivity::class.java)
        intent.putExtra("verse_id", main?.selectedVerse?.id as Serializable?)
        intent.putExtra("element_id", elementId)
        intent.putExtra("type", type)
        main?.startActivity(intent)
        main?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Sends the whole item instead of an id; the cast throws if the item does not implement
     * Serializable.
     */
    fun goToHistoryTabSpeakerActivity(item: AbstractContent) {
        val intent = Intent(main, HistoryTabSpeakerActivity::class.java)
        intent.putExtra("speaker", item as Serializable)
        main?.startActivity(intent)
        main?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Sends the verse id and element id, in the same way as the gallery listeners.
     */
    fun goToHistoryTabGeoLocationActivity(elementId: Int) {
        val intent = Intent(main, HistoryTabGeoLocationActivity::class.java)
        intent.putExtra("verse_id", main?.selectedVerse?.id as Serializable?)
        intent.putExtra("element_id", elementId)
        main?.startActivity(intent)
        main?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Uses the same extras as the geo-location screen, but opens the bio list activity.
     */
    fun goToHistoryTabBioListActivity(elementId: Int) {
        val intent = Intent(main, HistoryTabBioListActivity::class.java)
        intent.putExtra("verse_id", main?.selectedVerse?.id as Serializable?)
        intent.putExtra("element_id", elementId)
        main?.startActivity(intent)
        main?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun loadContentOnVerse(chapter: Chapter, verse: Verse, title: String) {

        Log.e("verse", verse.id.toString())
        // Does nothing until initialize has bound the views.
        if (isInitialized) {
            clearButtons()
            // The auto-selector state and the history entry are saved before content is fetched,
            // so they are kept even when the early return below runs.
            AppStatusService.saveAutoSelectorChapter(chapter)
            AppStatusService.saveAutoSelectorVerse(verse)
            BookmarkService.saveHistory(verse, chapter)
            // The navigation methods read selectedVerse for their verse_id extra.
            main?.selectedVerse = verse
            titleVerseView?.text = AppRun.getTitleBtnVolume(title)
            // With no content for this language the method returns here, with every button
            // disabled and every adapter empty from clearButtons.
            val content = ChapterService.getContent(chapter, OptionsService.language) ?: return

            // The referrer is sent to logging and falls back to "scrolled" when no referrer was
            // stored.
            var typeView = AppRun.getPreferenceString("verseReferrer")
            if (typeView == null)
                typeView = "scrolled"

            // Any exception in this block is swallowed, including one from the !! on the sub-book
            // name, so a logging failure never stops the content from loading.
            try {
                LogService.verseFirebaseAsync(
                    main!! as Activity, title, verse.id, chapter.number,
                    main?.subBook?.findName()!!, main?.version?.id.toString(),
                    main?.version?.parentBook?.first()?.findTitle().toString(), typeView
                )
            } catch (e: Exception) {
            }

            // Removed once read, so the next verse reports "scrolled" unless some caller stores a
            // new referrer.
            AppRun.destroyPreference("verseReferrer")

            mapViewContent = content.setNotesToContainer(verse.id)


            //Videos
            if (mapViewContent!!["scripture_videos"]!!.size > 0) {
                btnVideo?.isEnabled = true
                btnVideo?.setBackgroundResource(R.drawable.btn_bottom_view_play)
                adapterContentVideo?.reloadItems(mapViewContent!!["scripture_videos"]!!)
            }


            //Images
            val galleryImages = ArrayList<AbstractContent>()
            // Images come first, then charts. Example: 3 images and 1 chart give a 4-item list,
            // and the image button is enabled.
            if (mapViewContent!!["scripture_images"]!!.size > 0)
                galleryImages += mapViewContent!!["scripture_images"]!!

            if (mapViewContent!!["scripture_charts"]!!.size > 0)
                galleryImages += mapViewContent!!["scripture_charts"]!!

            if (galleryImages.size > 0) {
                btnImage?.isEnabled = true
                btnImage?.setBackgroundResource(R.drawable.btn_bottom_view_image)
                adapterContentImage?.reloadItems(galleryImages)
            }


            //Insights
            val galleryInsight = ArrayList<AbstractContent>()
            // The order of these appends (commentarys, knowhys, pgpinsightpost, qas, quotes,
            // evc_evidences) sets the item order in the insights adapter.
            if (mapViewContent!!["scripture_commentarys"]!!.size > 0)
                galleryInsight += mapViewContent!!["scripture_commentarys"]!!

            if (mapViewContent!!["scripture_knowhys"]!!.size > 0)
                galleryInsight += mapViewContent!!["scripture_knowhys"]!!


            if (mapViewContent!!["scripture_pgpinsightpost"]!!.size > 0)
                galleryInsight += mapViewContent!!["scripture_pgpinsightpost"]!!

            if (mapViewContent!!["scripture_qas"]!!.size > 0)
                galleryInsight += mapViewContent!!["scripture_qas"]!!

            if (mapViewContent!!["scripture_quotes"]!!.size > 0)
                galleryInsight += mapViewContent!!["scripture_quotes"]!!

            if (mapViewContent!!["evc_evidences"]!!.size > 0)
                galleryInsight += mapViewContent!!["evc_evidences"]!!

            if (galleryInsight.size > 0) {
                btnInsights?.isEnabled = true
                btnInsights?.setBackgroundResource(R.drawable.btn_bottom_view_insights)
                adapterContentInsights?.reloadItems(galleryInsight)
            }

            //timeLine-map
            val galleryHistorical = ArrayList<AbstractContent>()

            // Items are appended as location, geo_locations, speakers, timeline, bios, and the
            // historical adapter shows them in that order.
            if (mapViewContent!!["scripture_location"]!!.size > 0)
                galleryHistorical += mapViewContent!!["scripture_location"]!!

            if (mapViewContent!!["geo_locations"]!!.size > 0)
                galleryHistorical += mapViewContent!!["geo_locations"]!!

            if (mapViewContent!!["scripture_speakers"]!!.size > 0)
                galleryHistorical += mapViewContent!!["scripture_speakers"]!!

            if (mapViewContent!!["scripture_timeline"]!!.size > 0)
                galleryHistorical += mapViewContent!!["scripture_timeline"]!!

            if (mapViewContent!!["scripture_bios"]!!.size > 0)
                galleryHistorical += mapViewContent!!["scripture_bios"]!!

            if (galleryHistorical.size > 0) {
                btnHistorical?.isEnabled = true
                btnHistorical?.setBackgroundResource(R.drawable.btn_bottom_view_historical)
                adapterContentHistorical?.reloadItems(galleryHistorical)
            }


            // Each adapter is notified after all the reloads, so the lists redraw with the new
            // verse's items.
            recyclerViewInsights?.adapter?.notifyDataSetChanged()
            recyclerViewImage?.adapter?.notifyDataSetChanged()
            recyclerViewVideo?.adapter?.notifyDataSetChanged()
            recyclerViewHistorical?.adapter?.notifyDataSetChanged()

            // Resets the panels and button backgrounds from the new map before a category is
            // opened.
            clearSelection()

            // With nothing remembered, the first non-empty category opens, checked as video,
            // image, insight, historical. If all are empty nothing opens: every panel stays hidden
            // and the no-content text stays visible.
            if (selectedContentType == null) {
                if (mapViewContent!!["scripture_videos"]!!.size > 0)
                    loadVideos()
                else if (galleryImages.size > 0)
                    loadImages()
                else if (galleryInsight.size > 0)
                    loadInsights()
                else if (galleryHistorical.size > 0)
                    loadHistorical()

            } else
                when (selectedContentType) {
                    "image" -> loadImages()
                    "video" -> loadVideos()
                    "historical" -> loadHistorical()
                    "insight" -> loadInsights()
                }

        }
    }
}
