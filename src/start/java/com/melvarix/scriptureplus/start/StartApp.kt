package com.melvarix.scriptureplus.start

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.melvarix.scriptureplus.HomeActivity
import com.melvarix.scriptureplus.R

import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

import stubserver.StubServer

import java.time.Duration

/**
 * The app's start (README, "Start"): runs the launcher under Robolectric against the servers named by the
 * system property scriptureplus.api, or against the stand-in server started here when it is not given. It lets
 * the first sync and the app's own activity changes run, starting each activity the current one asks for as
 * the system would (the one left is paused and stopped, and destroyed when it finished or keeps no history),
 * and prints what each screen shows, its title and visible texts, ending on Home.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val api = System.getProperty("scriptureplus.api")?.takeIf { it.isNotBlank() } ?: StubServer.start()
        System.setProperty("scriptureplus.api", api)
        println("ScripturePlus, servers at $api")

        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("no launcher activity in the manifest", launcher)
        var screen = start(launcher!!).setup()
        val end = System.currentTimeMillis() + 180_000
        while (true) {
            val activity = screen.get()
            val home = activity is HomeActivity && !activity.isFinishing
            // a screen is left when it starts another; Home is done once its content has come
            runUntil(end, activity) {
                shadowOf(activity).peekNextStartedActivity() != null ||
                    (home && activity.findViewById<View>(R.id.ccontent).visibility == View.VISIBLE)
            }
            val intent = shadowOf(activity).nextStartedActivity
            if (intent == null) break
            val next = start(intent)
            if (next.get().javaClass == activity.javaClass) println("== ${activity.javaClass.simpleName} restarts itself") else show(activity)
            screen.pause()
            val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
            if (activity.isFinishing || info.flags and ActivityInfo.FLAG_NO_HISTORY != 0) screen.stop().destroy() else screen.stop()
            screen = next.also { it.setup() }
        }
        val home = screen.get()
        show(home)
        // news not seen yet come up over Home 5 seconds (of the app's clock) after it opened
        val news = SystemClock.uptimeMillis() + 6_000
        runUntil(end, home) { overlays(home).isNotEmpty() || SystemClock.uptimeMillis() > news }
        overlays(home).forEach { show("over ${home.javaClass.simpleName}", it) }
    }

    private fun start(intent: Intent): ActivityController<out Activity> {
        val app = RuntimeEnvironment.getApplication()
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            ?: throw AssertionError("no activity for $intent")
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent)
    }

    /** Runs the main looper and its clock while background work goes on, until [done] holds; an alert ends the start. */
    private fun runUntil(end: Long, activity: Activity, done: () -> Boolean) {
        while (!done()) {
            val alert = overlays(activity).firstOrNull { it.findViewById<View>(R.id.btn_success) != null }
            if (alert != null) {
                show(activity)
                show("alert", alert)
                fail("${activity.javaClass.simpleName} shows an alert: ${texts(alert)}")
            }
            if (System.currentTimeMillis() > end) {
                show(activity)
                fail("${activity.javaClass.simpleName} did not go on in time")
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun show(activity: Activity) = show("${activity.javaClass.simpleName} \"${activity.title}\"", activity.window.decorView)

    private fun show(title: String, view: View) {
        println("== $title")
        texts(view).ifEmpty { listOf("(no text)") }.forEach { text ->
            text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { println("   $it") }
        }
    }

    /** Popups and dialogs shown over [activity]. */
    private fun overlays(activity: Activity): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filter { v ->
            var c = v.context
            while (c is ContextWrapper && c !is Activity) c = c.baseContext
            c === activity && v !== activity.window.decorView
        }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
