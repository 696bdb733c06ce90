/*
 * Forwards each tapped row position unchanged to the Book's callback, and does nothing when that
 * callback is null.
 */
package com.melvarix.scriptureplus.fragments.navigation

import android.view.View
import android.widget.AdapterView

internal class BookItemClickListener(book: Book): AdapterView.OnItemClickListener {
    private var book = book

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        book?.callback?.invoke(position)
    }
}
