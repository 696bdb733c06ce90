/*
 * Routes drawer menu taps to screens. Main screens go through openMain, which skips the one
 * already current; the rest go through open, which starts the activity with a slide transition.
 * Donate opens an external page after logging analytics events. Whatever the item, the drawer is
 * closed afterward when the context is an Activity.
 */
package com.melvarix.scriptureplus.commons

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MenuItem

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.melvarix.scriptureplus.AboutActivity
import com.melvarix.scriptureplus.AccountActivity
import com.melvarix.scriptureplus.HelpUserGuideV2Activity
import com.melvarix.scriptureplus.HomeActivity
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.ReadingPlansActivity
import com.melvarix.scriptureplus.SettingsActivity
import com.melvarix.scriptureplus.SplashMainActivity
import com.melvarix.scriptureplus.service.OptionsService

/**
 * The drawer of the main screens (Home, Main, ReadingPlans). A main screen is opened only when it
 * is not the one showing (OptionsService.currentMain); the others open on top of it.
 */
class LeftSideMenu(val context: Context) {

    companion object {
        private const val DONATE_URL = "https://charity.example/content/donate"
    }

    fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_item_home -> openMain("HomeActivity", HomeActivity::class.java)
            // The scriptures open through their splash, which loads the selected version first.
            R.id.nav_item_study -> openMain("MainActivity", SplashMainActivity::class.java)
            R.id.nav_item_reading_plans -> openMain("ReadingPlansActivity", ReadingPlansActivity::class.java)
            R.id.nav_item_account -> open(AccountActivity::class.java)
            R.id.nav_item_settings -> open(SettingsActivity::class.java)
            R.id.nav_item_help -> open(HelpUserGuideV2Activity::class.java)
            R.id.nav_item_about -> open(AboutActivity::class.java)
            R.id.nav_item_donate -> {
                val uri = Uri.parse(DONATE_URL)
                // Both events are logged before the browser is started, so they are recorded even
                // when the start fails.
                FirebaseEvent.externalUrl(uri, "donate", "donate", "donate")
                FirebaseEvent.businessAction("donate")
                // A failure to start the view intent, such as when no app handles the URL, is
                // dropped silently.
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                }
            }
        }
        (context as? Activity)?.findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
        // Always true, even for ids no branch matches, so every selection counts as handled.
        return true
    }

    private fun openMain(name: String, target: Class<*>) {
        // The check uses name, not target: Study is checked as "MainActivity" though it opens
        // SplashMainActivity, so while currentMain is "MainActivity" that tap only closes the
        // drawer.
        if (OptionsService.currentMain != name) open(target)
    }

    private fun open(target: Class<*>) {
        context.startActivity(Intent(context, target))
        (context as? Activity)?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
