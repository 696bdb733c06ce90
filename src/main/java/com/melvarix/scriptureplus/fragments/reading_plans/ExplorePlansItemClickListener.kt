/*
 * Passes each tapped row position straight to the ExplorePlans onItemClickListener, which is
 * called without any null check.
 */
package com.melvarix.scriptureplus.fragments.reading_plans

import android.view.View
import android.widget.AdapterView

internal class ExplorePlansItemClickListener(plans: ExplorePlans): AdapterView.OnItemClickListener {
    private var plans = plans

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        plans.onItemClickListener.invoke(position)
    }
}
