/*
 * Returned as a no-argument callback: invoking it dismisses the given progress HUD at once, then
 * posts to the main looper so that, 500 ms later, a CustomAlert titled "Error" with the generic
 * error string appears on the activity.
 */
package com.melvarix.scriptureplus

import android.os.Handler
import android.os.Looper

import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert

internal class ReadingPlansDetailsChronoActivitySettingsError(private val loading: CustomSVProgressHUD, private val activity: ReadingPlansDetailsChronoActivity) :
    () -> Unit {
    override fun invoke() {
        this.loading.dismiss()
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // UI code goes here
            CustomAlert(this.activity, "Error", this.activity.resources.getString(R.string.genericError)).show()
        }, 500)
    }
}
