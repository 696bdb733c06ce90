/*
 * Robolectric tests of the navigation drawer: each test opens the app's home screen and drives
 * menu items through pick, then checks which screen or intent that produced. The first test walks
 * a map of items to screens, always picking from the same home activity. The second registers a
 * user first and checks that choosing the screen already showing starts nothing.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.core.view.GravityCompat

import com.google.android.material.navigation.NavigationView
import com.melvarix.scriptureplus.service.UsersService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DrawerTest : AppTest() {

    @Test
    fun drawerOpensEveryScreenItNames() {
        val home = startApp()
        // Each entry pairs a drawer item id with the activity class it must start.
        val screens = mapOf(
            R.id.nav_item_study to SplashMainActivity::class.java,
            R.id.nav_item_reading_plans to ReadingPlansActivity::class.java,
            R.id.nav_item_account to AccountActivity::class.java,
            R.id.nav_item_settings to SettingsActivity::class.java,
            R.id.nav_item_help to HelpUserGuideV2Activity::class.java,
            R.id.nav_item_about to AboutActivity::class.java
        )
        for ((item, screen) in screens) {
            pick(home, item)
            follow(home, screen) // times out unless the item started that screen
        }
        // Donate leaves the app, so it is checked as a view intent with a web address rather than
        // as an activity class.
        pick(home, R.id.nav_item_donate)
        val donate = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, donate.action)
        assertEquals(Uri.parse("https://charity.example/content/donate"), donate.data)
    }

    @Test
    fun aMainScreenIsOpenedOnlyWhenItIsNotShowing() {
        var done = false
        UsersService.register("Test", "Reader", "drawer${System.nanoTime()}@example.com", "secret1", false, { done = true }, {})
        waitUntil { done }
        val home = startApp()
        pick(home, R.id.nav_item_home)
        // Picking Home while Home is showing must start nothing, so the next started intent is
        // null.
        assertNull(shadowOf(home).nextStartedActivity)
        pick(home, R.id.nav_item_reading_plans)
        val plans = follow(home, ReadingPlansActivity::class.java)
        assertFalse(plans.isFinishing)
        // From the plans screen the same Home item must start HomeActivity, since Home is no
        // longer the screen showing.
        pick(plans, R.id.nav_item_home)
        started(plans, HomeActivity::class.java)
    }

    /** Opens the drawer and taps [item]. */
    private fun pick(screen: Activity, item: Int) {
        screen.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        // performIdentifierAction with flags 0 runs the menu's selection for that id directly, as
        // a tap on the item would.
        screen.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
    }
}
