/*
 * Callback that marks book synchronization as finished, then reopens the given activity class. The
 * reload flag is set both as an Intent extra and as a stored preference.
 */
package com.melvarix.scriptureplus.application

import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.service.BooksService

internal class ReloadDelayed(
  private val activity: ApplicationAppCompatActivity,
  private val targetClass: Class<*>
) : () -> Unit {

  override fun invoke() {
    BooksService.synchronizationComplete()
    val handler = Handler(Looper.getMainLooper())
    // The launch is posted to the main thread's looper and runs 200 milliseconds later, not during
    // this call.
    handler.postDelayed({
      val intent = Intent(activity, targetClass).apply {
        putExtra("reload", true)
      }
      AppRun.setPreferenceBoolean("reload", true)
      activity.startActivity(intent)
    }, 200L)
  }

}
