/*
 * Displays one speaker received as the serializable "speaker" intent extra, showing the name and
 * HTML-formatted info with tappable links. Text sizes are scaled through AppRun.calculateFontSize.
 * The speaker is kept in a field so that onResume can log an analytics event and the share menu
 * can reuse the name and info. Without the extra, the views stay unfilled and no event is sent.
 */
package com.melvarix.scriptureplus

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.Share
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.models.notes.Speaker

class HistoryTabSpeakerActivity : ApplicationAppCompatActivityWithActionBar() {
    /**
     * The field stays null unless onCreate finds the extra, and both onResume and the share action
     * check or depend on it.
     */
    private var speaker: Speaker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker)
        actionBarTitle.text = Application.instance.resources.getString(R.string.speaker)

        if (intent.getSerializableExtra("speaker") != null) {
            speaker = intent.getSerializableExtra("speaker") as Speaker
            val speaker_name = findViewById<TextView>(R.id.txt_speaker_name)
            val speaker_info = findViewById<TextView>(R.id.txt_speaker_info)

            speaker_name.text = speaker!!.name
            // The 24 sp and 17 sp base sizes go through calculateFontSize, so the final size is
            // whatever that scaling returns.
            speaker_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(24.toFloat()))

            // The info is parsed as HTML, and the LinkMovementMethod set below makes its anchors
            // respond to taps.
            speaker_info.text = Html.fromHtml(speaker!!.info)
            speaker_info.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17.toFloat()))
            speaker_info.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }

    override fun onResume() {
        super.onResume()
        if (speaker != null) {
            // Even with a non-null speaker, a null id or name throws here because of the !!
            // operators.
            FirebaseEvent.StudyFirebaseSendEvent(this, speaker?.id!!, speaker?.name!!, "bio", "Bio #" + speaker?.name, "Bio")
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is inflated before super so the share item is present in what the base class
        // receives.
        menuInflater.inflate(R.menu.header_sharing, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.share) {
            try {
                val share = Share(this)
                // A null speaker, name or info makes !! throw a NullPointerException, which the
                // catch only logs, so the share quietly does nothing.
                share.text(speaker?.name!!, speaker?.info!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The base result is returned for every item, including share.
        return super.onOptionsItemSelected(item)
    }
}
