/*
 * A SlidingPaneLayout that takes no part in touch handling, so the user cannot drag the panes and
 * every touch goes to its children.
 */
package com.melvarix.scriptureplus.application.custom_view_elements

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class SlidingPaneLayout : androidx.slidingpanelayout.widget.SlidingPaneLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Returning false here leaves events with the children, and the false from onTouchEvent means
     * the layout consumes none.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
