/*
 * Shows a static about screen with a donate button and a version line stamped with the current
 * date. Tapping donate logs the external link and a business action through FirebaseEvent, then
 * hands the link to whatever app handles ACTION_VIEW. Any exception in those steps is swallowed,
 * so the tap quietly does nothing; one example is the ActivityNotFoundException thrown when no app
 * can open the link. Closing the screen plays the reverse slide in finish.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.newrelic.agent.android.instrumentation.Trace
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.FirebaseEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AboutAppActivity : ApplicationAppCompatActivityWithActionBar() {

    @Trace
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about_app)

        actionBarTitle.text = resources.getString(R.string.about_the_app)

        val btn_donate = findViewById<Button>(R.id.btn_donate)
        // The analytics calls run before startActivity, so the tap is logged even when launching
        // the link then fails.
        btn_donate.setOnClickListener(View.OnClickListener {
            try {
                val uriVideo = Uri.parse("https://charity.example/content/donate")
                val intent = Intent(Intent.ACTION_VIEW, uriVideo)

                //firebase events
                FirebaseEvent.externalUrl(uriVideo, "donate", "donate", "donate")
                FirebaseEvent.businessAction("donate")

                startActivity(intent)
            } catch (e: Exception) {
            }
        })

        //update version name

        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        val strDate = sdf.format(Date())

        val txt_version_name = findViewById<TextView>(R.id.txt_version_name)
        // The version number is a fixed text; only the date part changes between visits.
        txt_version_name.text = resources.getString(R.string.version) + " 1.1.0 - " + strDate

    }

    /**
     * finish runs first so the reverse slide plays, and the superclass result is then returned.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    override fun onResume() {
        super.onResume()

        FirebaseEvent.currentScreen(this, "About Donate View", "AboutDonateView", null)

    }

}
