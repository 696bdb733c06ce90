package com.melvarix.scriptureplus.fragments.history

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.list.ListArrayBookmark
import com.melvarix.scriptureplus.models.Bookmark

/**
 * Bookmarks tab: the bookmarks grouped under version headers (type 99999), each with a menu to
 * update or delete it, and a button that bookmarks the last verse read. Tapping a bookmark passes
 * it to goTo; header rows do nothing.
 */
class Bookmarks(private val ctx: Context,
                private val items: ArrayList<Bookmark>,
                private val goTo: (Bookmark) -> Unit,
                val callbackCreateMarker: () -> Unit,
                val callbackUpdateMarker: (Bookmark) -> Unit,
                val callbackDeleteMarker: (Bookmark) -> Unit) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_history_bookmarks, container, false)
        val list = view.findViewById<ListView>(R.id.actionList)
        list.adapter = ListArrayBookmark(ctx, items, R.layout.template_listview_navigation_bookmark, BookmarkMenuListener(this))
        list.setOnItemClickListener { _, _, position, _ ->
            if (items[position].type != 99999) goTo(items[position])
        }
        view.findViewById<Button>(R.id.addBookmark).setOnClickListener { callbackCreateMarker() }
        return view
    }
}
