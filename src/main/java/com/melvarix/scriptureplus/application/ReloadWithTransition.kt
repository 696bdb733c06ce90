/*
 * Callback that starts the target activity with a reload flag in both the Intent and preferences,
 * then plays a slide-in-from-right transition. Unlike ReloadDelayed, it launches immediately and
 * does not call BooksService.
 */
package com.melvarix.scriptureplus.application

import android.content.Intent

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.commons.AppRun

internal class ReloadWithTransition(
  private val activity: ApplicationAppCompatActivity,
  private val targetClass: Class<*>
) : () -> Unit {

  override fun invoke() {
    val intent = Intent(activity, targetClass).apply {
      putExtra("reload", true)
    }
    AppRun.setPreferenceBoolean("reload", true)
    activity.startActivity(intent)
    activity.overridePendingTransition(
      R.anim.slide_in_right,
      R.anim.slide_out_left
    )
  }
}
