/*
 * Wires the portrait layout of the study panel. It takes views from the screen held in
 * studyPanel.main and writes the recycler views and adapters back into studyPanel's fields. Each
 * content button expands the sliding panel and then calls the matching StudyPanel load method to
 * fill its list. Item clicks in the insights and historical lists are routed to StudyPanel
 * navigation methods according to the item's runtime class. The first time initialize runs, it
 * also opens the panel and, after a delay, loads content for verse 1 of the current chapter.
 */
package com.melvarix.scriptureplus.study_panel

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.models.notes.AbstractContent
import com.melvarix.scriptureplus.models.notes.Audience
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.models.notes.Evidence
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.service.BooksService
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/**
 * Holds no state of its own; every view reference it creates is stored on the StudyPanel it wraps,
 * so other StudyPanel code can reach the lists after initialize has run.
 */
class StudyPanelPortrait (val studyPanel: StudyPanel) {

    /**
     * Must run after studyPanel.main is set, because the adapter constructors use main!! and throw
     * if it is null.
     */
    fun initialize() {
        val slidingLayout = studyPanel.main?.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        slidingLayout?.coveredFadeColor = android.graphics.Color.TRANSPARENT
        // With touch disabled, the panel moves only when code sets panelState, as the arrow and
        // the content buttons do.
        slidingLayout?.isTouchEnabled = false
        slidingLayout?.elevation = 0f
        slidingLayout?.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {

            }
            // Only the settled EXPANDED and COLLAPSED states swap the arrow icon and log an event;
            // other states such as dragging are ignored. The !! throws if the layout has no
            // bottomViewArrow.
            override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    studyPanel.main?.findViewById<ImageView>(R.id.bottomViewArrow)!!.setImageResource(R.drawable.ic_keyboard_arrow_down_white_32dp)
                    FirebaseEvent.studyPanel("maximized")
                }
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    studyPanel.main?.findViewById<ImageView>(R.id.bottomViewArrow)!!.setImageResource(R.drawable.ic_keyboard_arrow_up_white_32dp)
                    FirebaseEvent.studyPanel("minimized")
                }
            }
        })
        studyPanel.main?.findViewById<ImageView>(R.id.bottomViewArrow)?.setOnClickListener {
            if (slidingLayout?.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            if (slidingLayout?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
        // The panel is expanded before loadVideos, so the list opens even while its data is still
        // loading.
        studyPanel.btnVideo?.setOnClickListener{
            slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            studyPanel.loadVideos()
        }
        val layoutManager = LinearLayoutManager(studyPanel.main)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        studyPanel.recyclerViewVideo = studyPanel.main?.findViewById(R.id.bottom_view_content_rv_video)
        studyPanel.recyclerViewVideo?.layoutManager = layoutManager
        // Each adapter starts with null content and a type tag such as "VIDEO". The matching load
        // method on StudyPanel fills it later.
        studyPanel.adapterContentVideo = BottomContentRecyclerView(studyPanel.main!!,R.layout.template_recyclerview_study_panel_video_portrait,null,"VIDEO",studyPanel.goToGalleryVideoActivity)
        studyPanel.recyclerViewVideo?.adapter = studyPanel.adapterContentVideo
        studyPanel.btnImage?.setOnClickListener{
            slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            studyPanel.loadImages()
        }
        val layoutManagerImage = LinearLayoutManager(studyPanel.main)
        layoutManagerImage.orientation = LinearLayoutManager.HORIZONTAL
        studyPanel.recyclerViewImage = studyPanel.main?.findViewById(R.id.bottom_view_content_rv_image)
        studyPanel.recyclerViewImage?.layoutManager = layoutManagerImage
        studyPanel.adapterContentImage = BottomContentRecyclerView(studyPanel.main!!,R.layout.template_recyclerview_study_panel_image_portrait,null,"IMAGE",studyPanel.goToGalleryImageActivity)
        studyPanel.recyclerViewImage?.adapter = studyPanel.adapterContentImage
        studyPanel.btnInsights?.setOnClickListener{
            slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            studyPanel.loadInsights()
        }
        // A horizontal grid with span count 2 lays the insights out as two rows that scroll
        // sideways.
        val layoutManagerInsights = GridLayoutManager(studyPanel.main,2)
        layoutManagerInsights.orientation = GridLayoutManager.HORIZONTAL
        studyPanel.recyclerViewInsights = studyPanel.main?.findViewById(R.id.bottom_view_content_rv_insights)
        studyPanel.recyclerViewInsights?.layoutManager = layoutManagerInsights
        studyPanel.adapterContentInsights = BottomContentRecyclerView(studyPanel.main!!,R.layout.template_recyclerview_study_panel_insights_portrait,null,"INSIGHTS",object : BottomContentRecyclerView.OnItemClickListener {
            override fun onItemClicked(item: AbstractContent) {
                // Dispatch tests substrings of the item's fully qualified class name in a fixed
                // order, and the first match wins. A class name containing none of the six names
                // is ignored, so a click on it does nothing. Each matched branch casts the item
                // and passes its id together with the type name as a string.
                if (item.javaClass.name.contains("KnoWhy")) {
                    val knoWhy = item as KnoWhy
                    studyPanel.goToInsightsGalleryInsightActivity(knoWhy.id,"KnoWhy")
                } else {
                    if (item.javaClass.name.contains("Quote")) {
                        val quote = item as Quote
                        studyPanel.goToInsightsGalleryInsightActivity(quote.id,"Quote")
                    } else {
                        if (item.javaClass.name.contains("Commentary")) {
                            val commentary = item as Commentary
                            studyPanel.goToInsightsGalleryInsightActivity(commentary.id,"Commentary")
                        } else {
                            if (item.javaClass.name.contains("QA")) {
                                val qa = item as QA
                                studyPanel.goToInsightsGalleryInsightActivity(qa.id,"QA")
                            } else {
                                if (item.javaClass.name.contains("PGPinsightPost")) {
                                    val pgpInsightPost = item as PGPinsightPost
                                    studyPanel.goToInsightsGalleryInsightActivity(pgpInsightPost.id,"PGPinsightPost")
                                } else {
                                    if (item.javaClass.name.contains("Evidence")) {
                                        val evidence = item as Evidence
                                        studyPanel.goToInsightsGalleryInsightActivity(evidence.id,"Evidence")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        studyPanel.recyclerViewInsights?.adapter = studyPanel.adapterContentInsights
        studyPanel.btnHistorical?.setOnClickListener{
            slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            studyPanel.loadHistorical()
        }
        val layoutManagerHistorical = GridLayoutManager(studyPanel.main,2)
        layoutManagerHistorical.orientation = GridLayoutManager.HORIZONTAL
        studyPanel.recyclerViewHistorical = studyPanel.main?.findViewById(R.id.bottom_view_content_rv_historical)
        studyPanel.recyclerViewHistorical?.layoutManager = layoutManagerHistorical
        // Uses the same two-row horizontal grid as insights, with its own click routing.
        studyPanel.adapterContentHistorical = BottomContentRecyclerView(studyPanel.main!!,R.layout.template_recyclerview_study_panel_historical_portrait,null,"HISTORICAL",object : BottomContentRecyclerView.OnItemClickListener {
            override fun onItemClicked(item: AbstractContent) {
                // A Speaker item is passed whole without a cast, while GeoLocation and Audience
                // items pass only their id. An item matching none of the three names is ignored.
                if (item.javaClass.name.contains("Speaker")) {
                    studyPanel.goToHistoryTabSpeakerActivity(item)
                } else {
                    if (item.javaClass.name.contains("GeoLocation")) {
                        val geoLocation = item as GeoLocation
                        studyPanel.goToHistoryTabGeoLocationActivity(geoLocation.id)
                    } else {
                        if (item.javaClass.name.contains("Audience")) {
                            val audience = item as Audience
                            studyPanel.goToHistoryTabBioListActivity(audience.id)
                        }
                    }
                }
            }
        })
        studyPanel.recyclerViewHistorical?.adapter = studyPanel.adapterContentHistorical

        // On first run, open the panel and load the content of the chapter's first verse
        val resultInitialContentDisplay = AppRun.getPreferenceBoolean("initial_up_panel",true)
        // The preference defaults to true and is set to false right away, so this block runs once
        // unless the preference is cleared. The !! throws if getPreferenceBoolean returns null.
        if (resultInitialContentDisplay!!) {
            slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            AppRun.setPreferenceBoolean("initial_up_panel",false)
            // The load runs 2000 ms later on the main thread. Any exception thrown inside it, such
            // as a null chapter hitting !!, is caught and the initial load is skipped without a
            // message.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // The size check keeps first() from throwing on a chapter with no verses. The
                    // verse list is fetched a second time on the next line.
                    if (BooksService.getVerses(studyPanel.main?.chapter!!)!!.size > 0) {
                        val verse1 = BooksService.getVerses(studyPanel.main?.chapter!!)?.first()!!
                        // Builds the label from the chapter's parent sub-book name, the chapter
                        // number and verse 1. For example, a name "Alma" and chapter 5 give "Alma
                        // 5:1". If the name chain is null, the template prints "null".
                        val location = "${studyPanel.main?.chapter?.parentSubBook?.first()?.findName()} ${studyPanel.main?.chapter?.number}:1"
                        studyPanel.loadContentOnVerse(studyPanel.main?.chapter!!,verse1,location)
                    }
                }
                catch (ex: Exception) {
                }
            }, 2000)
        }
    }
}
