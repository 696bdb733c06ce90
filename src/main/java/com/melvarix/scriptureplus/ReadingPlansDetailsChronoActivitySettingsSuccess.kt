/*
 * Returned as a no-argument callback: invoking it stores the new start date (an empty string when
 * null) on the activity's shared static plan, if one is set. It then dismisses the HUD and, 500 ms
 * later on the main looper, reloads the activity's sections.
 */
package com.melvarix.scriptureplus

import android.os.Handler
import android.os.Looper

import com.melvarix.scriptureplus.commons.CustomSVProgressHUD

internal class ReadingPlansDetailsChronoActivitySettingsSuccess(private val newStartDate: String?, private val loading: CustomSVProgressHUD, private val activity: ReadingPlansDetailsChronoActivity) :
    () -> Unit {
    override fun invoke() {
        ReadingPlansDetailsChronoActivity.plan?.user_start_at = this.newStartDate ?: ""
        this.loading.dismiss()

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // UI code goes here
            this.activity.loadSections()
        }, 500)
    }
}
