/*
 * Forwards each tapped row position unchanged to the Volume's callback, and does nothing when that
 * callback is null.
 */
package com.melvarix.scriptureplus.fragments.navigation

import android.view.View
import android.widget.AdapterView

internal class VolumeItemClickListener(volume: Volume): AdapterView.OnItemClickListener {
    private var volume = volume

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        volume?.callback?.invoke(position)
    }
}
