/*
 * Shows a fixed terms-and-conditions screen. onCreate applies the action-bar theme, inflates the
 * layout and fills both the action bar title and a text view from string resources. onResume
 * reports the screen to analytics, and finish slides the screen out to the right.
 */
package com.melvarix.scriptureplus

import android.os.Bundle
import android.widget.TextView
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.commons.FirebaseEvent

class AboutTermsAndConditionsActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so that the layout is inflated with it.
        val theme = DisplayTheme(this)
        theme.setThemeWithActionBar()

        setContentView(R.layout.activity_about_terms_andcoditions)

        actionBarTitle.text = resources.getString(R.string.terms_adn_conditions)

        var text = resources.getString(R.string.app_name) + " - " + resources.getString(R.string.terms_adn_conditions)
        findViewById<TextView>(R.id.txt_terms_and_conditions).text = text
    }


    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "About Terms And Conditions View", "AboutTermsAndConditionsView", null)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onSupportNavigateUp(): Boolean {
        this.finish()
        return super.onSupportNavigateUp()
    }
}
