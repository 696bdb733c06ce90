package com.melvarix.scriptureplus.fragments.history

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.list.ListArrayBookmark
import com.melvarix.scriptureplus.models.Bookmark

/**
 * History tab: the recently read verses grouped under day headers (type 99999). Tapping a verse
 * row passes its bookmark to goTo; header rows do nothing.
 */
class Recent(private val ctx: Context, private val items: ArrayList<Bookmark>, private val goTo: (Bookmark) -> Unit) : Fragment() {
    var callback: ((Int) -> Unit)? = { position ->
        if (items[position].type != 99999) goTo(items[position])
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_history_recent, container, false)
        val list = view.findViewById<ListView>(R.id.actionList)
        list.adapter = ListArrayBookmark(ctx, items, R.layout.template_listview_navigation_bookmark, null)
        list.onItemClickListener = RecentItemClickListener(this)
        return view
    }
}
