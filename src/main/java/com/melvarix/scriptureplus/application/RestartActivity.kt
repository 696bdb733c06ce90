/*
 * Restarts the activity by finishing it and relaunching its own Intent, with both transition
 * animations disabled.
 */
package com.melvarix.scriptureplus.application

internal class RestartActivity(
  private val activity: ApplicationAppCompatActivity
) : () -> Unit {

  override operator fun invoke() {
    activity.finish()
    activity.startActivity(activity.intent)
    activity.overridePendingTransition(0, 0)
  }
}
