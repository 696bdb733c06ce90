/*
 * Shows the name and HTML info of a speaker passed in the "speaker" intent extra, and logs both a
 * select-content event and a screen view with the speaker's id and trimmed name. If the extra is
 * absent, the views keep their layout defaults and nothing is logged.
 */
package com.melvarix.scriptureplus

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.widget.TextView

import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.models.notes.Speaker

class SearchDetailSpeakerActivity : ApplicationAppCompatActivityWithActionBar() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_detail_speaker)
        actionBarTitle.text = resources.getString(R.string.speaker)
        if (intent.getSerializableExtra("speaker") != null) {
            val speaker =
                (intent.getSerializableExtra("speaker") as Speaker)
            val txtSpeaker = findViewById<TextView>(R.id.txt_speaker_name)
            val txtSpeakerInfo = findViewById<TextView>(R.id.txt_speaker_info)
            txtSpeaker.text = speaker.name
            txtSpeaker.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(24f))
            txtSpeakerInfo.text = Html.fromHtml(speaker.info)
            txtSpeakerInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
            // LinkMovementMethod makes the links in the rendered HTML info clickable.
            txtSpeakerInfo.movementMethod = LinkMovementMethod.getInstance()
            val params = Bundle()
            params.putString("ITEM_REFERRER", "search")
            // The name is cut to 100 characters for this parameter. The title argument passed
            // below uses the full trimmed name.
            params.putString("object_name", speaker.name.take(100))
            FirebaseEvent.selectContent(
                params,
                speaker.id,
                speaker.name.trim(),
                "speaker"
            )
            val data = Bundle()
            data.putInt("object_id", speaker.id)
            data.putString("object_name", speaker.name.trim())
            data.putString("object_type", "speaker")
            data.putString("object_referrer", "search");
            // The screen view is logged once in onCreate, with a bundle naming the object and
            // marking search as the referrer.
            FirebaseEvent.currentScreen(
                this,
                "Speaker " + speaker.name.trim(),
                "Speaker",
                data
            );
        }
    }

    /**
     * The up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }

    /**
     * Closing the screen plays the slide-in-left and slide-out-right transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
