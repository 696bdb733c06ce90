/*
 * Splash screen that starts the New Relic agent and sets the user once on creation, then on each
 * resume passes HomeActivity to the inherited checkInitialization and reports the screen.
 */
package com.melvarix.scriptureplus

import android.os.Bundle

import com.newrelic.agent.android.NewRelic
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivity
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.service.UsersService

class SplashHomeActivity : ApplicationAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        NewRelic.withApplicationToken("YOUR_NEW_RELIC_APP_TOKEN").start(this.application)
        UsersService.setUserNewRelic()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen repeats the check.
        checkInitialization(HomeActivity::class.java)
        FirebaseEvent.currentScreen(this, "Splash View", "SplashView", null)
    }
}
