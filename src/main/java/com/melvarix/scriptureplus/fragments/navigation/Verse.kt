/*
 * Follows the same flow as the other navigation tabs. onCreateView builds the grid and its adapter
 * from items, updateData swaps in a new list, and smoothScrollToSelected scrolls to the verse
 * flagged selected; both of these can be called before the view exists.
 */
package com.melvarix.scriptureplus.fragments.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

import androidx.fragment.app.Fragment

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.list.ListArrayChapter
import com.melvarix.scriptureplus.models.basic.ListData

/**
 * Navigation tab with a grid of the selected chapter's verse numbers; a tap reports the position
 * to callback.
 */
class Verse(private val ctx: Context, private var items: ArrayList<ListData>, var callback: ((Int) -> Unit)?) : Fragment() {
    private var list: GridView? = null
    private var adapter: ListArrayChapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_navigation_verse, container, false)
        adapter = ListArrayChapter(ctx, items, R.layout.template_list_chapters)
        list = view.findViewById(R.id.listVerses)
        list?.adapter = adapter
        // The lambda reads callback at tap time, so a callback assigned after the view is built
        // still gets taps, and a null one makes taps do nothing.
        list?.setOnItemClickListener { _, _, position, _ -> callback?.invoke(position) }
        return view
    }

    fun updateData(items: ArrayList<ListData>) {
        // Stored even before the view exists, so that onCreateView builds the adapter from the
        // newest list.
        this.items = items
        adapter?.updateList(items)
        adapter?.notifyDataSetChanged()
    }

    fun smoothScrollToSelected() {
        val position = items.indexOfFirst { it.selected }
        if (position >= 0) list?.smoothScrollToPosition(position)
    }
}
