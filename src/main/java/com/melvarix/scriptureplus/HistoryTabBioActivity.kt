/*
 * Shows a single Audience passed as the serializable "bio" extra: its title, a birth–death line
 * and an HTML description in a WebView. The audience field set in onCreate is read again when the
 * share item is chosen. Every close uses a slide-left and slide-right transition.
 */
package com.melvarix.scriptureplus

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.widget.TextView

import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.Share
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.models.notes.Audience

class HistoryTabBioActivity : ApplicationAppCompatActivityWithActionBar() {

    /**
     * Stays null if the extra is absent, and then sharing fails on !! inside the catch below.
     */
    private var audience: Audience? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_history_tab_bio)

        actionBarTitle.text = Application.instance.resources.getString(R.string.bios)

        if (intent.getSerializableExtra("bio") != null) {

            val o: Any? = intent.getSerializableExtra("bio")
            // A "bio" extra that is not an Audience makes this cast throw.
            audience = o as Audience

            val title = findViewById<TextView>(R.id.title)
            val datesSubTitle = findViewById<TextView>(R.id.datesSubTitle)
            val description = findViewById<WebView>(R.id.description)
            description.setBackgroundColor(Color.TRANSPARENT)

            // The extra line spacing is the value from calculateInterlineSize(8f), converted from
            // dp to pixels, with a multiplier of 1.
            title.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    AppRun.calculateInterlineSize(8f),
                    Application.instance.resources.displayMetrics
                ), 1f
            )
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(22f))

            datesSubTitle.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    AppRun.calculateInterlineSize(8f),
                    Application.instance.resources.displayMetrics
                ), 1f
            )
            datesSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))

            title.text = audience?.title

            // work with dates
            var dates = "? - ?"
            // A birthdate of "A" alone gives "A - ?", a deathdate of "B" alone gives "? - B", and
            // neither leaves "? - ?".
            if (!audience?.birthdate.isNullOrEmpty()) dates = dates.replace("? -", audience?.birthdate + " -")
            if (!audience?.deathdate.isNullOrEmpty()) dates = dates.replace("- ?", "- " + audience?.deathdate)

            datesSubTitle.text = dates

            if (!audience?.description.isNullOrEmpty())
                // The android_res base URL lets the prepared HTML refer to app resources by
                // relative paths.
                description.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.readingPlanContent(
                    audience?.description!!, this), "text/html", "utf-8", null,
                )
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        // Returns false after handling back; closing still passes through the finish override
        // below.
        return false
    }

    override fun finish() {
        super.finish()
        // Applied on every close, whether from back, Up or elsewhere.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.header_sharing, menu)
        super.onCreateOptionsMenu(menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.share) {
            try {

                val share = Share(this)
                // A null audience, title or description throws on !!, and the catch only prints
                // it, so sharing silently does nothing.
                share.text(audience?.title!!, audience?.description!!)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Calls the superclass even after sharing, so its result is returned for every item.
        return super.onOptionsItemSelected(item)
    }
}
