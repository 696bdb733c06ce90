/*
 * Splash screen that clears the reload flag on creation and, on each resume, passes MainActivity
 * to the inherited checkInitialization and reports the screen to analytics.
 */
package com.melvarix.scriptureplus

import android.os.Bundle

import com.melvarix.scriptureplus.application.ApplicationAppCompatActivity
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent

class SplashMainActivity : ApplicationAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        AppRun.setPreferenceBoolean("reload", false)
    }

    override fun onResume() {
        super.onResume()
        checkInitialization(MainActivity::class.java)
        FirebaseEvent.currentScreen(this, "Splash View", "SplashView", null)
    }
}
