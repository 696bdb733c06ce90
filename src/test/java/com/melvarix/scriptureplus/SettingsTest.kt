package com.melvarix.scriptureplus

import android.app.Activity
import android.util.TypedValue
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.OptionsService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.util.Locale

class SettingsTest : AppTest() {

    private val locale = Locale.getDefault()

    @After
    fun englishAgain() {
        // The language lives in statics too (OptionsService, the default locale): later tests start in English.
        OptionsService.language = "en"
        Locale.setDefault(locale)
    }

    private fun textColor(a: Activity): Int =
        TypedValue().also { a.theme.resolveAttribute(R.attr.ColorTextFont, it, true) }.data

    /** The reading screen's view that shows the verse beginning with [start]. */
    private fun verse(main: Activity, start: String): TextView {
        fun find(v: android.view.View): TextView? = when (v) {
            is TextView -> v.takeIf { it.text.contains(start) }
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(main.window.decorView)!!
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the reading screen lays out its bold title faces only with real graphics
    fun readingSettingsReachMain() {
        val splash = drawer(startApp(), R.id.nav_item_study, SplashMainActivity::class.java)
        val main = follow(splash, MainActivity::class.java)
        waitUntil { texts(main).any { it.contains("2 We left the city") } }

        val settings = drawer(main, R.id.nav_item_settings, SettingsActivity::class.java)
        for ((bar, step) in listOf(R.id.skb_text to 8, R.id.skb_interline to 10)) {
            val seekBar = settings.findViewById<SeekBar>(bar)
            seekBar.progress = step
            shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        }
        settings.findViewById<Switch>(R.id.swt_verse_number).performClick()
        settings.finish()

        // Main lays the chapter out again: larger text, wider lines, no verse numbers
        backTo(main)
        waitUntil { texts(main).any { it.contains("remember. We left the city") } }
        val text = verse(main, "We left the city")
        val density = main.resources.displayMetrics.density
        assertEquals(18f * 1.3f * density, text.textSize, 0.01f)
        assertEquals(8f * 1.5f * density, text.lineSpacingExtra, 0.01f)
    }

    @Test
    fun darkThemeReachesEveryScreen() {
        val home = startApp()
        assertEquals(0xFF212121.toInt(), textColor(home))
        val settings = drawer(home, R.id.nav_item_settings, SettingsActivity::class.java)
        assertEquals(0xFFFFFFFF.toInt(), settings.actionBarTitle.currentTextColor) // white on the blue bar
        assertEquals(listOf("Light", "Dark"), texts(settings.findViewById<ListView>(R.id.listThemes)))
        shadowOf(settings.findViewById<ListView>(R.id.listThemes)).performItemClick(1)

        // Settings restarts itself in the dark theme, with its action bar
        assertTrue(settings.isFinishing)
        val darkSettings = follow(settings, SettingsActivity::class.java)
        assertEquals(0xFFE6E6E6.toInt(), textColor(darkSettings))
        assertTrue(darkSettings.supportActionBar!!.isShowing)
        assertEquals(0xFFFFFFFF.toInt(), darkSettings.actionBarTitle.currentTextColor)
        darkSettings.finish()

        // Home restarts in it when it comes back, and so does every screen opened after
        backTo(home)
        assertTrue(home.isFinishing)
        val darkHome = follow(home, HomeActivity::class.java)
        assertEquals(0xFFE6E6E6.toInt(), textColor(darkHome))
        assertEquals(0xFFE6E6E6.toInt(), textColor(drawer(darkHome, R.id.nav_item_about, AboutActivity::class.java)))
    }

    @Test
    fun homeRestartsAsHomeAfterItsMenuOpenedSearch() {
        val home = startApp()
        shadowOf(home).clickMenuItem(R.id.search)
        follow(home, SearchActivity::class.java).finish()
        val settings = drawer(home, R.id.nav_item_settings, SettingsActivity::class.java)
        shadowOf(settings.findViewById<ListView>(R.id.listThemes)).performItemClick(1)
        follow(settings, SettingsActivity::class.java).finish()

        backTo(home)
        assertTrue(home.isFinishing)
        follow(home, HomeActivity::class.java)
    }

    @Test
    fun spanishChangesTextsAndContent() {
        val home = startApp()
        waitUntil { texts(home).contains("Read the Sample Book in 4 days") }
        val settings = drawer(home, R.id.nav_item_settings, SettingsActivity::class.java)
        shadowOf(settings.findViewById<ListView>(R.id.listLanguages)).performItemClick(1)

        // Settings restarts in Spanish; the content language follows and the selected version is cleared
        val spanish = follow(settings, SettingsActivity::class.java)
        assertTrue(texts(spanish).containsAll(listOf("Configuración", "Tamaño del texto", "Idioma de la aplicación", "Español")))
        assertEquals("es", OptionsService.language)
        assertFalse(AppStatusService.selectedBook!!.versions.any { it.selected })
        spanish.finish()

        // Home restarts and loads its content again, now in Spanish
        backTo(home)
        val spanishHome = follow(home, HomeActivity::class.java)
        waitUntil { texts(spanishHome).contains("Lee el Libro de Muestra en 4 días") }
        assertTrue(texts(spanishHome).containsAll(listOf("Planes de lectura", "Ver más")))
    }

    @Test
    fun readingSizesFollowTheSteps() {
        // no setting yet: step 5, the size as written
        assertEquals(18f, AppRun.calculateFontSize(18f), 0.001f)
        assertEquals(8f, AppRun.calculateInterlineSize(8f), 0.001f)
        // each step is a tenth: 10 is one and a half times, 0 half
        AppRun.setPreferenceInt("text_size_read_book_v2", 10)
        AppRun.setPreferenceInt("text_line_spacing_read_book_v2", 0)
        assertEquals(27f, AppRun.calculateFontSize(18f), 0.001f)
        assertEquals(4f, AppRun.calculateInterlineSize(8f), 0.001f)
    }
}
