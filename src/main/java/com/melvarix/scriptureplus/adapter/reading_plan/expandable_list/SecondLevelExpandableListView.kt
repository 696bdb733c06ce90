package com.melvarix.scriptureplus.adapter.reading_plan.expandable_list

import android.content.Context
import android.widget.ExpandableListView

/**
 * Expandable list nested inside a row of ThreeLevelList. It measures itself at its full height,
 * since the outer list gives each row only the height the row asks for.
 */
class SecondLevelExpandableListView(context: Context) : ExpandableListView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
