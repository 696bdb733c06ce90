/*
 * Adapts a list of ListData rows to rows that show each label plus a marker visible only on
 * selected rows. A ViewHolder kept in each view's tag lets recycled rows skip the view lookups.
 * Inflating and filling both run inside a try whose catch discards every exception, and only the
 * final return can still throw.
 */
package com.melvarix.scriptureplus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.models.basic.ListData

class ListArrayLanguages(context: Context, val items: ArrayList<ListData>, private val template: Int) : BaseAdapter() {
    var context: Context

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        var view = view
        var holder: ViewHolder?

        try {
            if (view == null) {
                DisplayTheme(context).setThemeWithActionBar()
                view = LayoutInflater.from(context)
                        .inflate(template, null)
                holder = ViewHolder(view)
                view.tag = holder

            } else {
                // The as? cast gives null for a tag that is not a ViewHolder, so every write below
                // is skipped.
                holder = view.tag as? ViewHolder
            }
            val item = getItem(position)

            if (holder != null) {
                if (holder.name != null) holder.name!!.text = item.label
            }

            // A selected row shows imageSelected, and an unselected row hides both markers, so
            // imageNonSelected is hidden in either case.
            if (item.selected) {
                if (holder != null) {
                    if (holder.imageSelected != null) holder.imageSelected!!.visibility = View.VISIBLE
                }
                if (holder != null) {
                    if (holder.imageNonSelected != null) holder.imageNonSelected!!.visibility = View.GONE
                }
            } else {
                if (holder != null) {
                    if (holder.imageSelected != null) holder.imageSelected!!.visibility = View.GONE
                }
                if (holder != null) {
                    if (holder.imageNonSelected != null) holder.imageNonSelected!!.visibility = View.GONE
                }
            }

        } catch (e: Exception) {

        }

        // Non-null whenever inflation succeeded or a recycled view was passed in.
        return view!!
    }

    override fun getItem(position: Int): ListData {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * The position serves as the id, so ids do not follow items when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ViewHolder(vista: View) {
        var name: TextView?
        var imageSelected: ImageView?
        var imageNonSelected: ImageView?

        init {
            // Bound by id as they stand: imageSelected is the view with id imageView_non_selected,
            // imageNonSelected the one with id imageView.
            name = vista.findViewById<View>(R.id.multiply) as TextView?
            imageSelected = vista.findViewById<View>(R.id.imageView_non_selected) as ImageView?
            imageNonSelected = vista.findViewById<View>(R.id.imageView) as ImageView?
        }
    }

    init {
        this.context = context
    }

}
