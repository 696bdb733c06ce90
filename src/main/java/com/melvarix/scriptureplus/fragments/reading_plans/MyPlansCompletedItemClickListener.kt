/*
 * Turns a tap on the completed-plans list into that plan's index in MyPlans.list, then reports
 * that index.
 */
package com.melvarix.scriptureplus.fragments.reading_plans

import android.view.View
import android.widget.AdapterView

internal class MyPlansCompletedItemClickListener(completed: MyPlans): AdapterView.OnItemClickListener {
    private var myPlans = completed

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val plan = myPlans?.completed?.get(position)
        // Report the clicked plan by its position in the full plan list
        for (i in 0 until myPlans?.list!!.size) {
            // Matching is by id. For example, a completed plan stored at list index 3 reports 3,
            // and no match reports nothing.
            if (plan?.id == myPlans.list?.get(i)?.id) {
                myPlans?.onItemClickListener?.invoke(i)
            }
        }
    }
}
