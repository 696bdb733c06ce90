/*
 * Shows the book rows in a ListView whose adapter is built from items when the view is created.
 * Later lists come in through updateData, and smoothScrollToSelected scrolls to the row flagged
 * selected. Both may be called before the view exists: updateData then only stores items, which
 * onCreateView uses, and the scroll is skipped while list is null.
 */
package com.melvarix.scriptureplus.fragments.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.list.ListArrayNavigationBook
import com.melvarix.scriptureplus.models.basic.ListData

/**
 * Navigation tab listing the books of the selected volume; a tap reports the row position to
 * callback.
 */
class Book(private val ctx: Context, private var items: ArrayList<ListData>, var callback: ((Int) -> Unit)?) : Fragment() {
    private var list: ListView? = null
    private var adapter: ListArrayNavigationBook? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_navigation_book, container, false)
        adapter = ListArrayNavigationBook(ctx, items, R.layout.template_listview_navigation_book)
        list = view.findViewById(R.id.actionList)
        list?.adapter = adapter
        list?.onItemClickListener = BookItemClickListener(this)
        return view
    }

    fun updateData(items: ArrayList<ListData>) {
        this.items = items
        adapter?.updateList(items)
        adapter?.notifyDataSetChanged()
    }

    fun smoothScrollToSelected() {
        // indexOfFirst gives -1 when no row is selected, and -1 scrolls nowhere; for example [a,
        // b*, c] gives 1 and [a, b, c] gives -1.
        val position = items.indexOfFirst { it.selected }
        if (position >= 0) list?.smoothScrollToPosition(position)
    }
}
