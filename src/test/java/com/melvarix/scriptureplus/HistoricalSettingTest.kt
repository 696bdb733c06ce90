/*
 * Robolectric tests of the historical notes attached to verses. Each test opens a verse with
 * readVerse, opens a named note from the historical bottom view with openNote, and checks what the
 * resulting speaker, place or people screen shows. The place and people notes are read with a
 * logged-in user, the speaker note without one. The last test skips the note list and starts the
 * place screen straight from an intent carrying a verse id and an element id. GraphicsMode NATIVE
 * makes Robolectric measure and draw views with real graphics rather than stubs.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.maps.SupportMapFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoricalSettingTest : AppTest() {

    @Test
    fun speakerOfAVerse() {
        val main = readVerse(3005)
        val speaker = openNote(main, R.id.btn_bottom_view_historical, R.id.bottom_view_content_rv_historical, "Corvan", HistoryTabSpeakerActivity::class.java)
        assertEquals("Corvan", speaker.findViewById<TextView>(R.id.txt_speaker_name).text.toString())
        assertEquals("Corvan speaks to his brothers.", speaker.findViewById<TextView>(R.id.txt_speaker_info).text.toString().trim())
    }

    @Test
    fun placeOfAVerse() {
        val main = readVerse(3002, loggedIn = true)
        val place = openNote(main, R.id.btn_bottom_view_historical, R.id.bottom_view_content_rv_historical, "Teral", HistoryTabGeoLocationActivity::class.java)
        // The test waits for the title because the screen fills it after it starts; the subtitle
        // and the web view are read only after that.
        waitUntil { place.findViewById<TextView>(R.id.infoTitle).text.toString() == "Teral" }
        assertEquals("Highlands, Eastland", place.findViewById<TextView>(R.id.infoSubTitle).text.toString())
        // The description reaches a WebView through loadDataWithBaseURL, so the shadow's last such
        // call holds the HTML searched here.
        assertTrue(shadowOf(place.findViewById<WebView>(R.id.webViewInfo)).lastLoadDataWithBaseURL.data.contains("The city the family left."))
        // the image strip: the second photo is shown and scrolled to the centre, then opened full size
        val strip = place.findViewById<RecyclerView>(R.id.dataListImages)
        // Two children means both photos of this place are bound; child 1 is the second photo.
        waitUntil { strip.childCount == 2 }
        strip.getChildAt(1).performClick()
        // isSmoothScrolling right after the click shows that the strip began scrolling toward the
        // tapped photo.
        assertTrue(strip.layoutManager!!.isSmoothScrolling)
        place.findViewById<View>(R.id.image).performClick()
        // Current item 1 shows the full-size pager opened at the photo tapped in the strip, not at
        // the first one.
        assertEquals(1, popup().contentView.findViewById<ViewPager>(R.id.pager).currentItem)
        // the map (Google Maps has no renderer here: the fragment is there, its map never gets ready)
        place.findViewById<View>(R.id.btnMap).performClick()
        assertEquals(View.VISIBLE, place.findViewById<View>(R.id.section_map).visibility)
        assertTrue(place.supportFragmentManager.findFragmentById(R.id.map) is SupportMapFragment)
        // the Street View link
        place.findViewById<View>(R.id.btnTour).performClick()
        place.findViewById<View>(R.id.imageTour).performClick()
        val tour = shadowOf(place).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tour.action)
        // Only the prefix of the address is compared: a view intent with the panorama action and
        // this viewpoint; anything after it may vary.
        assertTrue(tour.dataString!!.startsWith("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=31.7767,35.2345"))
    }

    @Test
    fun peopleOfAVerse() {
        val main = readVerse(3002, loggedIn = true)
        val people = openNote(main, R.id.btn_bottom_view_historical, R.id.bottom_view_content_rv_historical, "Corvan", HistoryTabBioListActivity::class.java)
        val list = people.findViewById<ListView>(R.id.actionList)
        // One row is expected, for the person named in the note.
        waitUntil { list.childCount == 1 }
        assertTrue(texts(list).contains("Corvan, son of Adar"))
        // performItemClick with position 0 and id 0 runs the list's item-click listener, which
        // must start the bio screen.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val bio = follow(people, HistoryTabBioActivity::class.java)
        assertEquals("Corvan, son of Adar", bio.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("c. 620 BC - ?", bio.findViewById<TextView>(R.id.datesSubTitle).text.toString())
        assertTrue(shadowOf(bio.findViewById<WebView>(R.id.description)).lastLoadDataWithBaseURL.data.contains("Writer of the record"))
    }

    /** The place screen reads the verse contents' four place keys: locations, cities, sites and rooms. */
    @Test
    fun placeScreenReadsEveryKindOfPlace() {
        startApp()
        logIn()
        // Each triple holds the verse id and element id passed as extras, and the title the screen
        // must end up showing.
        for ((verse, element, name) in listOf(Triple(3002, 111, "Teral"), Triple(3011, 112, "Bountiful Vale"),
                                             Triple(1001, 113, "River Ford"), Triple(1010, 114, "Cave of Records"))) {
            // Starting the screen straight from an intent means only these two extras decide which
            // place is read.
            val place = launch(HistoryTabGeoLocationActivity::class.java, Intent().putExtra("verse_id", verse).putExtra("element_id", element))
            waitUntil { place.findViewById<TextView>(R.id.infoTitle).text.toString() == name }
        }
    }
}
