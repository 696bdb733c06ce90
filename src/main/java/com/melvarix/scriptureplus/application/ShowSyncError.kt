/*
 * Callback that shows a CustomAlert titled "Error" with the localized syncError string over the
 * given activity.
 */
package com.melvarix.scriptureplus.application

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.modal.CustomAlert

internal class ShowSyncError(
  private val activity: ApplicationAppCompatActivity
) : () -> Unit {

  override operator fun invoke() {
    val msg = activity.resources.getString(R.string.syncError)
    CustomAlert(activity,"Error", msg).show()
  }
}
