/*
 * Lists the plans not yet started in a ListView whose adapter is built from items in onCreateView;
 * updateData replaces the list whether or not the view exists yet.
 */
package com.melvarix.scriptureplus.fragments.reading_plans

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.list.ListArrayPlans
import com.melvarix.scriptureplus.models.reading_plan.Plan

/**
 * Reading plans tab with the plans the user has not started; a tap reports the row position to
 * onItemClickListener.
 */
class ExplorePlans(context: Context, private var items: ArrayList<Plan>, var onItemClickListener: (Int) -> Unit) : Fragment() {
    private var adapter: ListArrayPlans? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_reading_plans_explore_plan, container, false)
        adapter = ListArrayPlans(items)
        val list = view.findViewById<ListView>(R.id.actionList)
        list.adapter = adapter
        list.onItemClickListener = ExplorePlansItemClickListener(this)
        return view
    }

    fun updateData(items: ArrayList<Plan>) {
        // Before onCreateView the adapter is null, so only this field changes and the adapter is
        // later built from it; after that, the adapter gets the new list and redraws.
        this.items = items
        adapter?.updateList(items)
        adapter?.notifyDataSetChanged()
    }
}
