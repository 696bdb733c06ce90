package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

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

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent()).setup().get()

    /** Starts the activity that [from] asked for, as the system would. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The first sync, as the launcher runs it; returns the Home screen it leads to. */
    fun startApp(): Activity {
        val splash = launch(SplashHomeActivity::class.java)
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return next(splash)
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
