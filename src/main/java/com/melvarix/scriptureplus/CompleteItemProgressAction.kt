/*
 * Reports reading-plan progress as an analytics event, then refreshes the plan screen's percentage
 * and its day list.
 */
package com.melvarix.scriptureplus

import com.melvarix.scriptureplus.commons.FirebaseEvent

class CompleteItemProgressAction(private val progress: Double, private val activity: ReadingPlansDetailsChronoActivity) : () -> Unit {
    override fun invoke() {
        // The plan's id, title and type come from the companion plan through !!, so a null plan or
        // field throws here.
        FirebaseEvent.readingPlanProgress(
            ReadingPlansDetailsChronoActivity.plan?.id!!,
            ReadingPlansDetailsChronoActivity.plan?.title!!,
            progress.toFloat(), ReadingPlansDetailsChronoActivity.plan?.type!!
        )
        activity.updatePercentage()
        activity.adapterDay?.notifyDataSetChanged()
    }
}
