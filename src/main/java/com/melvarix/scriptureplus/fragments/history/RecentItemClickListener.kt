/*
 * Forwards each tapped row position unchanged to the Recent's callback, and does nothing when that
 * callback is null.
 */
package com.melvarix.scriptureplus.fragments.history

import android.view.View
import android.widget.AdapterView

internal class RecentItemClickListener(recent: Recent): AdapterView.OnItemClickListener {
    private var recent = recent

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        recent?.callback?.invoke(position)
    }
}
