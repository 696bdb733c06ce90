/*
 * Binds ListData rows to a calendar strip in a RecyclerView. The type string decides how each row
 * is filled: "month" shows a label, "day" a date and day number, and "week" adds start and end
 * dates. For "day" and "week", each item's model must be a CalendarDay. Selected items get the
 * active color keys and the others get the plain ones, each resolved through
 * AppRun.resolveResourceCustom. Taps go through ViewHolder.bind to an OnItemClickListener, and
 * updateData swaps the whole list and redraws every row.
 */
package com.melvarix.scriptureplus.adapter.reading_plan

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.reading_plan.CalendarDay

class CalendarRecyclerView(
    var context: Context,
    private var template: Int,
    var items: ArrayList<ListData>?,
    private val itemClickListener: OnItemClickListener,
    val type: String
) : RecyclerView.Adapter<CalendarRecyclerView.ViewHolder>() {

    /**
     * Replaces the list reference, not its contents, and calls notifyDataSetChanged so every
     * visible row rebinds. Passing null empties the view, because getItemCount then reports 0.
     */
    fun updateData(items: ArrayList<ListData>?) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Inflates with the parent so the template's layout params apply, but without attaching,
     * because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(template, parent, false))

    override fun getItemCount() = items?.size ?: 0

    /**
     * For any type other than "month", "day" or "week", only the click listener is bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // getItemCount returns 0 while items is null, so rows are bound only while a list is set.
        val data = items!!.get(position)
        holder.bind(data, itemClickListener)
        val data1 = items?.get(position)

        if (type == "month") {
            holder?.month?.text = data1?.label?.capitalize()

            if (data1 != null) {
                if (data1.selected) {
                    // For example, a selected month gets the
                    // reading_plans_calendar_month_block_active background and month_font_active
                    // text, and an unselected one gets the same keys without _active. Both
                    // branches set colors because a recycled holder keeps the colors of its
                    // previous row.
                    holder?.backgroundMonth?.setBackgroundColor(
                        AppRun.resolveResourceCustom("reading_plans_calendar_month_block_active")
                    )
                    holder?.month?.setTextColor(
                        AppRun.resolveResourceCustom("reading_plans_calendar_month_font_active")
                    )
                } else {
                    holder?.backgroundMonth?.setBackgroundColor(
                        AppRun.resolveResourceCustom("reading_plans_calendar_month_block")
                    )
                    holder?.month?.setTextColor(AppRun.resolveResourceCustom("reading_plans_calendar_month_font"))
                }
            }

        }

        if (type == "day") {
            // The model must be a CalendarDay; the as cast throws otherwise.
            val day = data1!!.model as CalendarDay
            holder?.date?.text = day.date.capitalize()
            holder?.dayNumber?.text = day.numberDay.toString()
            // Reset first so that a recycled holder which showed a completed day does not keep its
            // check mark. The mark is shown again below only when the section is complete.
            holder?.dayCompleted?.visibility = View.INVISIBLE

            if (data1.selected) {
                holder?.date?.setTextColor(
                    AppRun.resolveResourceCustom(
                        "reading_plans_calendar_day_font_active")
                )
                holder?.dayNumber?.setTextColor(
                    AppRun.resolveResourceCustom(
                        "reading_plans_calendar_day_font_active")
                )
                holder?.backgroundDay?.setBackgroundColor(
                    AppRun.resolveResourceCustom("reading_plans_calendar_day_block_active")
                )
            } else {
                holder?.backgroundDay?.setBackgroundColor(
                    AppRun.resolveResourceCustom("reading_plans_calendar_day_block")
                )
                holder?.dayNumber?.setTextColor(AppRun.resolveResourceCustom("reading_plans_calendar_day_font"))
                holder?.date?.setTextColor(AppRun.resolveResourceCustom("reading_plans_calendar_month_font"))
            }

            val sectionDay = day.sectionDay
            // If sectionDay is null, the expression is null and the !! throws, so every day item
            // needs a sectionDay.
            if (sectionDay?.isSectionComplete!!) {
                holder?.dayCompleted?.visibility = View.VISIBLE
            }
        }
        // Fills the same fields as "day", plus startDay and endDate, which show the toString of
        // the CalendarDay's start and end values.
        if (type == "week") {
            val day = data1!!.model as CalendarDay
            holder?.date?.text = day.date.capitalize()
            holder?.dayNumber?.text = day.numberDay.toString()
            holder?.startDay?.text = day.startDate.toString()
            holder?.endDate?.text = day.endDate.toString()
            holder?.dayCompleted?.visibility = View.INVISIBLE
            if (data1.selected) {
                holder?.date?.setTextColor(
                    AppRun.resolveResourceCustom(
                        "reading_plans_calendar_day_font_active")
                )
                holder?.startDay?.setTextColor(
                    AppRun.resolveResourceCustom(
                        "reading_plans_calendar_day_font_active")
                )
                holder?.endDate?.setTextColor(
                    AppRun.resolveResourceCustom(
                        "reading_plans_calendar_day_font_active")
                )
                holder?.dayNumber?.setTextColor(
                    AppRun.resolveResourceCustom(
                        "reading_plans_calendar_day_font_active")
                )
                holder?.backgroundDay?.setBackgroundColor(
                    AppRun.resolveResourceCustom("reading_plans_calendar_day_block_active")
                )
            } else {
                holder?.backgroundDay?.setBackgroundColor(
                    AppRun.resolveResourceCustom("reading_plans_calendar_day_block")
                )
                holder?.dayNumber?.setTextColor(AppRun.resolveResourceCustom("reading_plans_calendar_day_font"))
                holder?.date?.setTextColor(AppRun.resolveResourceCustom("reading_plans_calendar_month_font"))
                holder?.startDay?.setTextColor(AppRun.resolveResourceCustom("reading_plans_calendar_month_font"))
                holder?.endDate?.setTextColor(AppRun.resolveResourceCustom("reading_plans_calendar_month_font"))
            }
            val sectionDay = day.sectionDay
            if (sectionDay?.isSectionComplete!!) {
                holder?.dayCompleted?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * One holder class serves every type's layout. It looks up all ids, and those the inflated
     * template lacks stay null, so the ?. calls in onBindViewHolder skip them.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        var view = v
        var date: TextView? = view.findViewById(R.id.date)
        var month: TextView? = view.findViewById(R.id.month)
        var dayNumber: TextView? = view.findViewById(R.id.day_number)
        var backgroundMonth: LinearLayout? = view.findViewById(R.id.background_month)
        var backgroundDay: ConstraintLayout? = view.findViewById(R.id.background_day)
        var dayCompleted: ImageView? = view.findViewById(R.id.completed)
        var startDay: TextView? = v.findViewById(R.id.startDate)
        var endDate: TextView? = v.findViewById(R.id.endDate)

        /**
         * Sets a new click listener on each bind, replacing the one from the row's previous item.
         * Each tap calls both onItemClicked forms, passing the item captured at bind time and the
         * adapterPosition read at tap time.
         */
        fun bind(item: ListData, clickListener: OnItemClickListener) {
            view.setOnClickListener {
                clickListener.onItemClicked(item)
                clickListener.onItemClicked(view, adapterPosition)
            }
        }
    }

    /**
     * Receives the ListData of the tapped row, and its view and position in the list; a listener
     * implements the form it needs.
     */
    interface OnItemClickListener {
        fun onItemClicked(item: ListData) {}
        fun onItemClicked(view: View, position: Int) {}
    }

    companion object {
        // Builds a listener from a (view, position) lambda, as the callers write it.
        fun OnItemClickListener(onClick: (View, Int) -> Unit): OnItemClickListener = object : OnItemClickListener {
            // Only this form is overridden, so taps reach onClick through it while the ListData
            // form keeps its empty default.
            override fun onItemClicked(view: View, position: Int) = onClick(view, position)
        }
    }
}
