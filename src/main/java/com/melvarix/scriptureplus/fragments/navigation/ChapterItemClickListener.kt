/*
 * Forwards each tapped row position unchanged to the Chapter's callback, and does nothing when
 * that callback is null.
 */
package com.melvarix.scriptureplus.fragments.navigation

import android.view.View
import android.widget.AdapterView

internal class ChapterItemClickListener(chapter: Chapter): AdapterView.OnItemClickListener {
    private var chapter = chapter

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        chapter?.callback?.invoke(position)
    }
}
