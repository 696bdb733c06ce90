/*
 * Builds a three-row menu for the About section and opens the matching detail screen when a row is
 * tapped. The rows are built in onCreate as ListData items and shown through ListArray. The click
 * handler picks the target screen from the tapped row's position, so the order rows are added in
 * and the position cases must stay in step. Opening a screen slides right-to-left, and finish
 * plays the opposite slide. Each visit to this screen is reported through FirebaseEvent in
 * onResume.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import com.newrelic.agent.android.instrumentation.Trace
import com.melvarix.scriptureplus.adapter.list.ListArray
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.models.basic.ListData

class AboutActivity : ApplicationAppCompatActivityWithActionBar() {

    @Trace
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        actionBarTitle.text = resources.getString(R.string.about)

        val listView = findViewById<ListView>(R.id.actionList)

        // Rows are added in the order the click handler expects: position 0 is about the app, 1
        // the terms and conditions, and 2 the credits.
        val listArray: ArrayList<ListData> = ArrayList()

        val aboutTheApp = resources.getString(R.string.about_the_app)
        listArray.add(ListData(aboutTheApp, false))

        val termsAndConditions = resources.getString(R.string.terms_adn_conditions)
        listArray.add(ListData(termsAndConditions, false))

        val credits = resources.getString(R.string.credits)
        listArray.add(ListData(credits, false))

        listView.adapter = ListArray(this, listArray, R.layout.template_listview_simple)

        // Any position outside 0 to 2 matches no case, so the tap does nothing.
        listView.setOnItemClickListener { adapterView, view, position, l ->
            when (position) {
                0 -> {
                    // The Intent is stored in the activity's own intent property before it is
                    // passed to startActivity.
                    intent = Intent(this, AboutAppV2Activity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                1 -> {
                    intent = Intent(this, AboutTermsAndConditionsV2Activity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                2 -> {
                    intent = Intent(this, AboutCreditsV2Activity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
        }

    }

    /**
     * The up arrow goes through the superclass back handling, and this override returns false.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false

    }

    /**
     * Runs on every close, including back and up, so the exit slide mirrors the
     * slide_in_right/slide_out_left pair used when opening a detail screen.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    override fun onResume() {
        super.onResume()

        // The screen is reported on every resume, so returning from a detail screen logs this view
        // again.
        FirebaseEvent.currentScreen(this, "AboutView", "About View", null)

    }


}
