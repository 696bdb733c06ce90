/*
 * Handles a failed load by dismissing the spinner and then showing a generic error alert over the
 * activity.
 */
package com.melvarix.scriptureplus

import android.os.Handler
import android.os.Looper
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert

class ShowLoadErrorAction(private val loading: CustomSVProgressHUD, private val activity: ReadingPlansDetailsChronoActivity) : () -> Unit {
    override fun invoke() {
        loading.dismiss()
        // The alert is posted to the main looper with a 500 ms delay, so it runs on the UI thread
        // after the dismissal.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                CustomAlert(
                    activity,
                    "Error",
                    activity.resources.getString(R.string.genericError)
                )
                    .show()
            },
            500
        )
    }
}
