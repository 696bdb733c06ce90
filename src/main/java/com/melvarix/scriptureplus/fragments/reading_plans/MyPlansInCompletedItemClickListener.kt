/*
 * Turns a tap on the in-progress plans list into that plan's index in MyPlans.list, then reports
 * that index.
 */
package com.melvarix.scriptureplus.fragments.reading_plans

import android.view.View
import android.widget.AdapterView

internal class MyPlansInCompletedItemClickListener(incompleted: MyPlans): AdapterView.OnItemClickListener {
    private var myPlans = incompleted

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val plan = myPlans?.inCompleted?.get(position)
        // Report the clicked plan by its position in the full plan list
        for (i in 0 until myPlans?.list!!.size) {
            // Matching is by id. For example, a plan stored at list index 2 reports 2, and no
            // match reports nothing.
            if (plan?.id == myPlans.list?.get(i)?.id) {
                myPlans?.onItemClickListener?.invoke(i)
            }
        }
    }
}
