/*
 * Lists the volumes in a ListView built in onCreateView from items, and updateData later hands a
 * new list to that adapter and redraws. The ListView is kept only as a local, since nothing here
 * scrolls it after creation.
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
import com.melvarix.scriptureplus.adapter.list.ListArrayNavigationVolume
import com.melvarix.scriptureplus.models.basic.ListData

/**
 * Navigation tab listing the volumes; a tap reports the row position to callback.
 */
class Volume(private val ctx: Context, private var items: ArrayList<ListData>, var callback: ((Int) -> Unit)?) : Fragment() {
    private var adapter: ListArrayNavigationVolume? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_navigation_volume, container, false)
        adapter = ListArrayNavigationVolume(ctx, items, R.layout.template_listview_navigation_volume)
        val list = view.findViewById<ListView>(R.id.actionList)
        list.adapter = adapter
        list.onItemClickListener = VolumeItemClickListener(this)
        return view
    }

    fun updateData(items: ArrayList<ListData>) {
        // Stored even when the view does not exist yet, because onCreateView builds the adapter
        // from items; the adapter calls are skipped while it is null.
        this.items = items
        adapter?.updateList(items)
        adapter?.notifyDataSetChanged()
    }
}
