/*
 * Splits the user's plans into two lists by completion and shows each in its own ListView, with
 * the completed group behind a header that toggles it. updateData does the split and feeds both
 * adapters. It runs once from init with the constructor's items, and again whenever the caller
 * passes a new list, so both ListViews show the latest split.
 */
package com.melvarix.scriptureplus.fragments.reading_plans

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.list.ListArrayPlans
import com.melvarix.scriptureplus.models.reading_plan.Plan

/**
 * Reading plans tab with the user's plans: those in progress, then a collapsible group of the
 * completed ones (completion 100). A tap reports the plan's position in list to
 * onItemClickListener.
 */
class MyPlans(context: Context, items: ArrayList<Plan>, var onItemClickListener: ((Int) -> Unit)?) : Fragment() {
    var list: ArrayList<Plan>? = null
    var completed: ArrayList<Plan>? = null
    var inCompleted: ArrayList<Plan>? = null
    private var adapterCompleted: ListArrayPlans? = null
    private var adapterInCompleted: ListArrayPlans? = null

    /**
     * The property initializers above run first, in declaration order, so their nulls are set
     * before this call fills the lists; if this block were placed above them, the fields would be
     * reset to null.
     */
    init {
        updateData(items)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_reading_plans_my_plan, container, false)
        // The !! holds because init has already filled both lists.
        adapterInCompleted = ListArrayPlans(inCompleted!!)
        adapterCompleted = ListArrayPlans(completed!!)
        val listInCompleted = view.findViewById<ListView>(R.id.listPlansIncompleted)
        listInCompleted.adapter = adapterInCompleted
        listInCompleted.onItemClickListener = MyPlansInCompletedItemClickListener(this)
        val listCompleted = view.findViewById<ListView>(R.id.listPlansCompleted)
        listCompleted.adapter = adapterCompleted
        listCompleted.onItemClickListener = MyPlansCompletedItemClickListener(this)
        view.findViewById<LinearLayout>(R.id.lyCompleted).setOnClickListener(MyPlansGroupToggleClickListener(
            view.findViewById(R.id.lyCompletedDetail), view.findViewById<ImageView>(R.id.ivGroupIndicator)))
        return view
    }

    fun updateData(items: ArrayList<Plan>) {
        list = items
        // Only exactly 100 counts as completed; for example, completions 100, 40 and 0 give one
        // completed plan and two in progress.
        completed = ArrayList(items.filter { it.completion == 100 })
        inCompleted = ArrayList(items.filter { it.completion != 100 })
        adapterCompleted?.updateList(completed!!)
        adapterInCompleted?.updateList(inCompleted!!)
        adapterCompleted?.notifyDataSetChanged()
        adapterInCompleted?.notifyDataSetChanged()
    }
}
