/*
 * Handles the landscape study panel: a sliding side pane whose open state drives the width of the
 * content panel, plus four content lists (video, image, insights, historical) shown in that pane.
 * initialize must run first: it stores the screen width and the starting widths of the content and
 * side panels, then wires the toggle and the four category buttons. Each category button opens the
 * pane and then asks StudyPanel to load its list. The RecyclerViews and adapters are stored back
 * on StudyPanel, which owns them and fills them later.
 */
package com.melvarix.scriptureplus.study_panel

import android.os.Handler
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.custom_view_elements.SlidingPaneLayout
import com.melvarix.scriptureplus.models.notes.AbstractContent
import com.melvarix.scriptureplus.models.notes.Audience
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.models.notes.Evidence
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView.OnItemClickListener

class StudyPanelLandscape(private val studyPanel : StudyPanel) {

    /**
     * Found in initialize; both pane methods do nothing to the pane while this is null.
     */
    private var mSlidingLayout: SlidingPaneLayout? = null
    private var contentPanel: LinearLayout? = null

    /**
     * Layout width the content panel had when initialize ran; closePanel puts this value back.
     */
    private var originalContentPanelSize: Int = 0
    /**
     * Side panel width from its layout params, subtracted from the screen width while the pane is
     * open.
     */
    private var originalSidePanelSize: Int = 0
    /**
     * Screen width in pixels, read once in initialize; it is not updated after that.
     */
    private var width: Int = 0
    private var toggleButtonImage: ImageView? = null

    /**
     * Opens the pane first, then posts the content resize to run after the current work on the
     * Handler's looper. For example, a width of 2000 px and a side panel of 600 px give a content
     * width of 1400 px. The chevron turns right to show that a tap will close the pane.
     */
    private fun openPanel() {
        mSlidingLayout?.openPane()
        Handler().post {
            val lp = contentPanel?.getLayoutParams()
            lp!!.width = width - originalSidePanelSize
            contentPanel?.setLayoutParams(lp)
            toggleButtonImage?.setImageResource(R.drawable.ic_chevron_right_white_32dp)
        }
    }

    /**
     * Runs in the reverse order from openPanel: it restores the content width at once and posts
     * the pane close and the left chevron for later. The !! throws if the content panel was never
     * found.
     */
    private fun closePanel() {
        val lp = contentPanel?.getLayoutParams()
        lp!!.width = originalContentPanelSize
        contentPanel?.setLayoutParams(lp)

        Handler().post {
            mSlidingLayout?.closePane()
            toggleButtonImage?.setImageResource(R.drawable.ic_chevron_left_white_32dp)
        }
    }

    /**
     * The !! calls throw a NullPointerException when the activity or a looked-up view is missing,
     * so the layout in use must contain all of these ids.
     */
    fun initialize(){
        val size = DisplayMetrics()
        val display = studyPanel.main?.windowManager?.defaultDisplay
        display?.getMetrics(size)
        width = size.widthPixels

        mSlidingLayout = studyPanel.main?.findViewById(R.id.sliding_pane_layout)
        toggleButtonImage = studyPanel.main?.findViewById(R.id.imageToggle)

        val sidePanel = studyPanel.main?.findViewById<LinearLayout>(R.id.sidePanel)
        contentPanel = studyPanel.main?.findViewById(R.id.contentPanel)
        // Both widths are read from the layout params, not from measurement, so they are the
        // values set in the layout, which may be a special constant rather than pixels.
        originalContentPanelSize = contentPanel?.getLayoutParams()!!.width
        originalSidePanelSize = sidePanel?.getLayoutParams()!!.width

        // isOpen() decides which way the toggle goes; the !! throws if the sliding layout was not
        // found.
        toggleButtonImage!!.setOnClickListener {
            if (mSlidingLayout?.isOpen()!!) {
                closePanel()
            } else {
                openPanel()
            }
        }

        studyPanel.btnVideo?.setOnClickListener {
            openPanel()
            studyPanel.loadVideos()
        }

        // Video and image lists use two-column grids; insights and historical use one column.
        val layoutManagerVideo = GridLayoutManager(studyPanel.main, 2)
        layoutManagerVideo.orientation = RecyclerView.VERTICAL
        studyPanel.recyclerViewVideo = studyPanel.main?.findViewById(R.id.bottom_view_content_rv_video)
        studyPanel.recyclerViewVideo?.layoutManager = layoutManagerVideo

        // The fourth argument tags the adapter's content type; video and image clicks go to the
        // gallery handlers that StudyPanel provides.
        studyPanel.adapterContentVideo = BottomContentRecyclerView(studyPanel.main!!, R.layout.template_recyclerview_study_panel_video_landscape, null, "VIDEO", studyPanel.goToGalleryVideoActivity)
        studyPanel.recyclerViewVideo?.adapter = studyPanel.adapterContentVideo

        studyPanel.btnImage?.setOnClickListener {
            openPanel()
            studyPanel.loadImages()
        }

        val layoutManagerImage = GridLayoutManager(studyPanel.main, 2)
        layoutManagerImage.orientation = RecyclerView.VERTICAL
        studyPanel.recyclerViewImage = studyPanel.main?.findViewById(R.id.bottom_view_content_rv_image)
        studyPanel.recyclerViewImage?.layoutManager = layoutManagerImage

        studyPanel.adapterContentImage = BottomContentRecyclerView(studyPanel.main!!, R.layout.template_recyclerview_study_panel_image_landscape, null, "IMAGE", studyPanel.goToGalleryImageActivity)
        studyPanel.recyclerViewImage?.adapter = studyPanel.adapterContentImage

        studyPanel.btnInsights?.setOnClickListener {
            openPanel()
            studyPanel.loadInsights()
        }

        val layoutManagerInsights = GridLayoutManager(studyPanel.main, 1)
        layoutManagerInsights.orientation= RecyclerView.VERTICAL
        studyPanel.recyclerViewInsights = studyPanel.main?.findViewById(R.id.bottom_view_content_rv_insights)
        studyPanel.recyclerViewInsights?.layoutManager = layoutManagerInsights

        studyPanel.adapterContentInsights = BottomContentRecyclerView(studyPanel.main!!, R.layout.template_recyclerview_study_panel_insights_landscape, null, "INSIGHTS", object: OnItemClickListener {
            // Picks the insight type by a substring of the item's fully qualified class name, and
            // the first branch that matches wins. The type name is passed with the id so the
            // gallery knows which kind to open; an item that matches no branch is ignored.
            override fun onItemClicked(item: AbstractContent) {
                if (item::class.java.name.contains("KnoWhy")){
                    val knoWhy = item as KnoWhy
                    studyPanel.goToInsightsGalleryInsightActivity(knoWhy.id,"KnoWhy")
                }else if (item::class.java.name.contains("Quote")){
                    val quote = item as Quote
                    studyPanel.goToInsightsGalleryInsightActivity(quote.id,"Quote")
                }else if (item::class.java.name.contains("Commentary")){
                    val commentary = item as Commentary
                    studyPanel.goToInsightsGalleryInsightActivity(commentary.id,"Commentary")
                }else if (item::class.java.name.contains("QA")){
                    val qA = item as QA
                    studyPanel.goToInsightsGalleryInsightActivity(qA.id,"QA")
                }else if (item::class.java.name.contains("PGPinsightPost")){
                    val pGPinsightPost = item as PGPinsightPost
                    studyPanel.goToInsightsGalleryInsightActivity(pGPinsightPost.id,"PGPinsightPost")
                }else if (item::class.java.name.contains("Evidence")){
                    val evidence = item as Evidence
                    studyPanel.goToInsightsGalleryInsightActivity(evidence.id,"Evidence")
                }
            }
        })
        studyPanel.recyclerViewInsights?.adapter = studyPanel.adapterContentInsights

        studyPanel.btnHistorical?.setOnClickListener {
            openPanel()
            studyPanel.loadHistorical()
        }

        val layoutManagerHistorical = GridLayoutManager(studyPanel.main, 1)
        layoutManagerHistorical.orientation= RecyclerView.VERTICAL
        studyPanel.recyclerViewHistorical = studyPanel.main?.findViewById(R.id.bottom_view_content_rv_historical)
        studyPanel.recyclerViewHistorical?.layoutManager = layoutManagerHistorical

        studyPanel.adapterContentHistorical = BottomContentRecyclerView(studyPanel.main!!, R.layout.template_recyclerview_study_panel_historical_landscape, null, "HISTORICAL", object: OnItemClickListener {
            override fun onItemClicked(item: AbstractContent) {
                // Speaker items are passed whole, while GeoLocation and Audience items are cast so
                // only their id is sent. Any other class name is ignored.
                if (item::class.java.name.contains("Speaker")){
                    studyPanel.goToHistoryTabSpeakerActivity(item)
                }else if (item::class.java.name.contains("GeoLocation")){
                    val geoLocation = item as GeoLocation
                    studyPanel.goToHistoryTabGeoLocationActivity(geoLocation.id)
                }else if (item::class.java.name.contains("Audience")){
                    val audience = item as Audience
                    studyPanel.goToHistoryTabBioListActivity(audience.id)
                }
            }
        })

        // This is the last list set up; its data comes later from loadHistorical when the button
        // is tapped.
        studyPanel.recyclerViewHistorical?.adapter = studyPanel.adapterContentHistorical
    }

}
