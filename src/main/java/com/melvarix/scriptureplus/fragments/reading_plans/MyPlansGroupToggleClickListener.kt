/*
 * Opens or shuts the completed-plans group on each click and swaps the chevron icon to match.
 */
package com.melvarix.scriptureplus.fragments.reading_plans

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.melvarix.scriptureplus.R

internal class MyPlansGroupToggleClickListener(completed: LinearLayout, status: ImageView): View.OnClickListener {
    private var completed = completed
    private var status = status

    override fun onClick(view: View?) {
        // Only GONE and VISIBLE are handled, so an INVISIBLE group stays as it is, and so does its
        // icon.
        if (completed?.visibility == View.GONE) {
            completed?.visibility = View.VISIBLE
            status?.setImageResource(R.drawable.ic_chevron_up_white_32dp)
        } else if (completed?.visibility == View.VISIBLE) {
            completed?.visibility = View.GONE
            status?.setImageResource(R.drawable.ic_chevron_down_white_32dp)
        }
    }
}
