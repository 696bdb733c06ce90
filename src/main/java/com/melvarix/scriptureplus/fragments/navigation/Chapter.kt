package com.melvarix.scriptureplus.fragments.navigation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView

import androidx.fragment.app.Fragment

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.list.ListArrayChapter
import com.melvarix.scriptureplus.adapter.list.ListArrayNavigationBook
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.basic.ListData

/**
 * Navigation tab with the chapters of the selected book: a grid of numbers, or for books of the
 * extra type (whose chapters have names) a one-column list. A tap reports the position to callback.
 */
class Chapter(private val ctx: Context, private var items: ArrayList<ListData>, var callback: ((Int) -> Unit)?) : Fragment() {
    var bookType = 0
    private var list: GridView? = null
    private var adapter: BaseAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_navigation_chapter, container, false)
        list = view.findViewById(R.id.listChapters)
        list?.onItemClickListener = ChapterItemClickListener(this)
        reload()
        return view
    }

    /**
     * Rebuilds the grid for bookType. Before the view exists there is nothing to rebuild.
     */
    fun reload() {
        val grid = list ?: return
        if (bookType == AppRun.subBookTypeExtra) {
            grid.numColumns = 1
            adapter = ListArrayNavigationBook(ctx, items, R.layout.template_listview_navigation_book)
        } else {
            grid.numColumns = GridView.AUTO_FIT
            adapter = ListArrayChapter(ctx, items, R.layout.template_list_chapters)
        }
        grid.adapter = adapter
    }

    fun updateData(items: ArrayList<ListData>) {
        this.items = items
        (adapter as? ListArrayChapter)?.updateList(items)
        (adapter as? ListArrayNavigationBook)?.updateList(items)
        adapter?.notifyDataSetChanged()
    }

    fun smoothScrollToSelected() {
        val position = items.indexOfFirst { it.selected }
        if (position >= 0) list?.smoothScrollToPosition(position)
    }
}
