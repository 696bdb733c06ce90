package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.test.platform.app.InstrumentationRegistry

import com.google.android.material.navigation.NavigationView

import io.realm.Realm

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import stubserver.StubServer

import java.time.Duration

/**
 * Base of the app's tests: the stand-in server runs in this JVM and the app's requests go to it;
 * each test starts from an empty store (preferences are fresh per test under Robolectric).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val api: String by lazy { StubServer.start() }
    }

    @Before
    fun freshApp() {
        System.setProperty("scriptureplus.api", api)
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
    }

    /** Runs the main looper (and the clock) while background work goes on, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Lets posted and delayed work run for a while. */
    fun settle(ms: Long = 500) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * Starts a screen of class [cls], as the system would. A screen that restarts itself as it comes
     * up (it finishes and starts itself again) is followed to the new start.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val screen = Robolectric.buildActivity(cls, intent ?: Intent()).setup().get()
        val restart = shadowOf(screen).peekNextStartedActivity()
        return if (screen.isFinishing && restart?.component?.className == cls.name) follow(screen, cls) else screen
    }

    /**
     * Waits until the app asks for a screen of class [cls] and returns that start (Robolectric hands
     * starts back latest first). Starts of other classes, before or after it, are passed over; an
     * ACTION_VIEW link is resolved through the manifest's intent filters.
     */
    fun started(from: Activity, cls: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitUntil {
            intent = shadowOf(from).nextStartedActivity
            intent != null && target(from, intent!!) == cls.name
        }
        return intent!!
    }

    /** The screen of class [cls] that the app asks for, [launch]ed once it is asked for. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T = launch(cls, started(from, cls))

    private fun target(from: Activity, intent: Intent): String? =
        intent.component?.className ?: from.packageManager.resolveActivity(intent, 0)?.activityInfo?.name

    /** The first sync, as the launcher runs it; returns the Home screen it leads to. */
    fun startApp(): HomeActivity = follow(launch(SplashHomeActivity::class.java), HomeActivity::class.java)

    /** Taps a drawer item of a main screen and starts the screen of class [cls] it opens. */
    fun <T : Activity> drawer(from: Activity, item: Int, cls: Class<T>): T {
        from.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return follow(from, cls)
    }

    /** The screen comes to the front again, as after the user leaves the one opened above it. */
    fun backTo(activity: Activity) = InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(activity)
        callActivityOnResume(activity)
    }

    /** Every visible text of the screen. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)
}
