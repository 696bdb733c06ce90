/*
 * Builds the settings screen, where each seek bar and switch is loaded from a stored preference
 * and its listener writes the new value back, sets the reload flag in most cases and sends the
 * changed value to FirebaseEvent.adjustSetting. Two single-choice lists pick the theme and the
 * display language; choosing a new entry stores its index and relaunches this activity. The red
 * lettering switches share state: the global switch pushes its value to both child switches, and
 * each child recomputes the global one through checkGlobalSwtRedLettering. The reload flag is
 * cleared when the screen opens, so afterwards it is true only if a change was made here.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Switch

import com.melvarix.scriptureplus.adapter.list.ListArrayLanguages
import com.melvarix.scriptureplus.adapter.list.ListArrayThemes
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.HomeService
import com.melvarix.scriptureplus.service.OptionsService

class SettingsActivity : ApplicationAppCompatActivityWithActionBar() {

    /**
     * Each view is looked up in onCreate and stays null if the layout lacks its id; the ?.also
     * blocks then skip its setup.
     */
    private var skbText: SeekBar? = null
    private var skbInterline: SeekBar? = null
    private var swtScrollingVerseBar: Switch? = null
    private var swtVerseNumber: Switch? = null
    private var swtChapterNumber: Switch? = null
    private var swtIndentation: Switch? = null
    private var swtNavigationUntilVerse: Switch? = null
    private var swtRedLettering: Switch? = null
    private var swtRedLetteringNames: Switch? = null
    private var swtRedLetteringWords: Switch? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Cleared on each open; every display change below sets it back to true.
        AppRun.setPreferenceBoolean("reload", false)
        actionBarTitle.text = resources.getString(R.string.settings)
        skbText = findViewById(R.id.skb_text)
        skbText?.also {
            // Progress is restored only when a size was stored; otherwise the seek bar keeps
            // whatever progress the layout gives it.
            if (AppRun.getPreferenceInt("text_size_read_book_v2") != null) {
                it.progress = AppRun.getPreferenceInt("text_size_read_book_v2")!!
            }
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = Unit
                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                // Saving only when the drag ends writes the preference and logs one event per
                // gesture rather than one per progress step.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    AppRun.setPreferenceInt("text_size_read_book_v2", seekBar!!.progress)
                    AppRun.setPreferenceBoolean("reload", true)
                    val bundle = Bundle().apply { putInt("text_size", seekBar.progress) }
                    FirebaseEvent.adjustSetting(bundle)
                }
            })
        }
        skbInterline = findViewById(R.id.skb_interline)
        skbInterline?.also {
            // Same restore-and-save pattern as the text size bar, under the line spacing key.
            if (AppRun.getPreferenceInt("text_line_spacing_read_book_v2") != null) {
                it.progress = AppRun.getPreferenceInt("text_line_spacing_read_book_v2")!!
            }
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = Unit
                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    AppRun.setPreferenceInt("text_line_spacing_read_book_v2", seekBar!!.progress)
                    AppRun.setPreferenceBoolean("reload", true)
                    val bundle = Bundle().apply { putInt("spacing", seekBar.progress) }
                    FirebaseEvent.adjustSetting(bundle)
                }
            })
        }
        swtScrollingVerseBar = findViewById(R.id.swt_scrolling_verse_bar)
        swtScrollingVerseBar?.also {
            // The second argument is the value used when the key was never written, so this switch
            // starts on in that case.
            it.isChecked = AppRun.getPreferenceBoolean("enable_scrolling_verse_bar", true)!!
            it.setOnCheckedChangeListener { _, value ->
                AppRun.setPreferenceBoolean("enable_scrolling_verse_bar", value)
                AppRun.setPreferenceBoolean("reload", true)
                val bundle = Bundle().apply { putBoolean("verse_bar", value) }
                FirebaseEvent.adjustSetting(bundle)
            }
        }
        swtVerseNumber = findViewById(R.id.swt_verse_number)
        swtVerseNumber?.also {
            it.isChecked = AppRun.getPreferenceBoolean("enable_verse_number", true)!!
            it.setOnCheckedChangeListener { _, value ->
                AppRun.setPreferenceBoolean("enable_verse_number", value)
                AppRun.setPreferenceBoolean("reload", true)
                val bundle = Bundle().apply { putBoolean("verse_number", value) }
                FirebaseEvent.adjustSetting(bundle)
            }
        }
        swtChapterNumber = findViewById(R.id.swt_chapter_number)
        swtChapterNumber?.also {
            it.isChecked = AppRun.getPreferenceBoolean("enable_chapter_number", true)!!
            it.setOnCheckedChangeListener { _, value ->
                AppRun.setPreferenceBoolean("enable_chapter_number", value)
                AppRun.setPreferenceBoolean("reload", true)
                val bundle = Bundle().apply { putBoolean("chapter_number", value) }
                FirebaseEvent.adjustSetting(bundle)
            }
        }
        swtIndentation = findViewById(R.id.swt_indentation)
        swtIndentation?.also {
            // Unlike the options above, indentation starts off when nothing is stored.
            it.isChecked = AppRun.getPreferenceBoolean("enable_chapter_indentation", false)!!
            it.setOnCheckedChangeListener { _, value ->
                AppRun.setPreferenceBoolean("enable_chapter_indentation", value)
                AppRun.setPreferenceBoolean("reload", true)
                val bundle = Bundle().apply { putBoolean("indentation", value) }
                FirebaseEvent.adjustSetting(bundle)
            }
        }
        swtNavigationUntilVerse = findViewById(R.id.swt_navigation_until_verse)
        swtNavigationUntilVerse?.also {
            it.isChecked = AppRun.getPreferenceBoolean("enable_navigation_until_verse", false)!!
            // Unlike the other switches, this listener does not set the reload flag.
            it.setOnCheckedChangeListener { _, value ->
                AppRun.setPreferenceBoolean("enable_navigation_until_verse", value)
                val bundle = Bundle().apply { putBoolean("navigation_until_verse", value) }
                FirebaseEvent.adjustSetting(bundle)
            }
        }
        swtRedLetteringNames = findViewById(R.id.swt_red_lettering_names)
        swtRedLetteringNames?.also {
            it.isChecked = AppRun.getPreferenceBoolean("enable_red_lettering_names", true)!!
            it.setOnCheckedChangeListener { _, value ->
                AppRun.setPreferenceBoolean("enable_red_lettering_names", value)
                AppRun.setPreferenceBoolean("reload", true)
                val bundle = Bundle().apply { putBoolean("names_deity", value) }
                FirebaseEvent.adjustSetting(bundle)
                // Keeps the global switch on while at least one of the two options is on.
                checkGlobalSwtRedLettering()
            }
        }
        swtRedLetteringWords = findViewById(R.id.swt_red_lettering_words)
        swtRedLetteringWords?.also {
            it.isChecked = AppRun.getPreferenceBoolean("enable_red_lettering_words", true)!!
            it.setOnCheckedChangeListener { _, value ->
                AppRun.setPreferenceBoolean("enable_red_lettering_words", value)
                AppRun.setPreferenceBoolean("reload", true)
                val bundle = Bundle().apply { putBoolean("words_spoken_deity", value) }
                FirebaseEvent.adjustSetting(bundle)
                checkGlobalSwtRedLettering()
            }
        }
        swtRedLettering = findViewById(R.id.swt_red_lettering)
        swtRedLettering?.also {
            // The global switch applies its state to both red lettering options
            it.setOnClickListener {
                val boolean: Boolean = swtRedLettering!!.isChecked
                AppRun.setPreferenceBoolean("enable_red_lettering_names", boolean)
                AppRun.setPreferenceBoolean("enable_red_lettering_words", boolean)
                val bundle = Bundle().apply {
                    putBoolean("words_spoken_deity", boolean)
                    putBoolean("names_deity", boolean)
                }
                FirebaseEvent.adjustSetting(bundle)
                // Setting a child switch fires its checked-change listener only when its state
                // actually changes; that listener stores the same value again, sets the reload
                // flag and re-runs checkGlobalSwtRedLettering, which ends matching the global
                // switch.
                swtRedLetteringNames?.isChecked = boolean
                swtRedLetteringWords?.isChecked = boolean
            }
        }

        var themes = resources.getStringArray(R.array.themes_list)
        val datasTheme = ArrayList<ListData>()
        // A row is marked selected only when the stored index equals its position, so with no
        // stored theme neither row is marked; a stored theme of 1 marks only the second row.
        datasTheme.add(ListData(themes[0], AppRun.getPreferenceInt("theme") != null && AppRun.getPreferenceInt("theme") == 0))
        datasTheme.add(ListData(themes[1], AppRun.getPreferenceInt("theme") != null && AppRun.getPreferenceInt("theme") == 1))
        var languages = resources.getStringArray(R.array.language_list)
        val datasLanguage = ArrayList<ListData>()
        // Languages follow the same rule, using the displayLanguage index.
        datasLanguage.add(ListData(languages[0], AppRun.getPreferenceInt("displayLanguage") != null && AppRun.getPreferenceInt("displayLanguage") == 0))
        datasLanguage.add(ListData(languages[1], AppRun.getPreferenceInt("displayLanguage") != null && AppRun.getPreferenceInt("displayLanguage") == 1))

        val listView = findViewById<ListView>(R.id.listThemes)
        val listViewLanguages = findViewById<ListView>(R.id.listLanguages)
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            if (AppRun.getPreferenceInt("theme") == null || AppRun.getPreferenceInt("theme") != i) {
                AppRun.setPreferenceBoolean("reload_theme_set", true)
                AppRun.setPreferenceBoolean("reload_theme_main", true)
                AppRun.setPreferenceInt("theme", i)
                // Index 0 is reported as light and any other index as dark.
                val bundle = Bundle().apply { putString("theme", if (i == 0) "light" else "dark") }
                FirebaseEvent.adjustSetting(bundle)
                // Restart this screen without animation to apply the new theme
                finish()
                // finish() runs the overridden finish with its slide animation, and
                // overridePendingTransition(0, 0) after startActivity replaces that with no
                // animation while the same intent relaunches this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        }
        listViewLanguages.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            if (AppRun.getPreferenceInt("displayLanguage") == null || AppRun.getPreferenceInt("displayLanguage") != i) {
                AppRun.setPreferenceBoolean("reload_theme_set", true)
                AppRun.setPreferenceBoolean("reload_theme_main", true)
                AppRun.setPreferenceInt("displayLanguage", i)
                // OptionsService.languages is read with the list position, so its order has to
                // match R.array.language_list.
                val bundle = Bundle().apply { putString("display_language", OptionsService.languages[i]) }
                FirebaseEvent.adjustSetting(bundle)
                OptionsService.setSelectedLanguage(OptionsService.languages[i])
                // These resets run before finish() so they are done by the time the activity
                // relaunches.
                AppStatusService.clearSelectedVersion()
                HomeService.deleteAll()
                finish()
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        }

        val themeAdapter: ListArrayThemes = ListArrayThemes(this, datasTheme, R.layout.template_listview_settings)
        val languageAdapter: ListArrayLanguages = ListArrayLanguages(this, datasLanguage, R.layout.template_listview_settings)
        listView.adapter = themeAdapter
        listViewLanguages.adapter = languageAdapter

        // Size each list to fit all of its rows (45dp per row)
        val layoutParamsTheme = listView.layoutParams
        val layoutParamsLanguages = listViewLanguages.layoutParams
        // With two rows each list is 90dp tall; applyDimension scales that by screen density,
        // giving 180 pixels at density 2.0, and toInt drops any fraction.
        layoutParamsTheme.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (datasTheme.size * 45).toFloat(), resources.displayMetrics).toInt()
        layoutParamsLanguages.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (datasLanguage.size * 45).toFloat(), resources.displayMetrics).toInt()
        listView.layoutParams = layoutParamsTheme
        listViewLanguages.layoutParams = layoutParamsLanguages

        // Runs after both child switches were set from preferences so the global switch starts in
        // step with them.
        checkGlobalSwtRedLettering()
    }

    /**
     * The global switch is on when either child is on and off only when both are off; the !!
     * assume both child switches were found in the layout.
     */
    private fun checkGlobalSwtRedLettering() {
        swtRedLettering?.also {
            it.isChecked = swtRedLetteringNames!!.isChecked || swtRedLetteringWords!!.isChecked
        }
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen each time it comes to the foreground, not only on first creation.
        FirebaseEvent.currentScreen(this, "Settings View", "SettingsView", null)
    }

    /**
     * Every finish, including the relaunches and back navigation, plays the slide animation unless
     * a later overridePendingTransition replaces it.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is routed through back press handling, so the toolbar arrow behaves like
        // the back button.
        super.onBackPressed()
        return false
    }
}
