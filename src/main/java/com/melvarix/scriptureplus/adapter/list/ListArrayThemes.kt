/*
 * Shows a list of ListData rows, each with its label and a selection image, through a BaseAdapter
 * that inflates the given template. A new row view gets a ViewHolder stored in its tag, and
 * recycled views reuse that holder, so the lookups by id happen once per view.
 */
package com.melvarix.scriptureplus.adapter.list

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

class ListArrayThemes (
    var context: Context,
    val items: ArrayList<ListData>,
    private val template: Int
) : BaseAdapter() {

    /**
     * Caches the three child views of one row. An id the template lacks leaves its field null, and
     * the ?. calls in getView then skip it.
     */
    private class ViewHolder(vista: View) {
        var name: TextView? = null
        var imageSelected: ImageView? = null
        var imageNonSelected: ImageView? = null

        init {
            name = vista.findViewById(R.id.name)
            imageSelected = vista.findViewById(R.id.imageView_selected)
            imageNonSelected = vista.findViewById(R.id.imageView_non_selected)


        }
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        var view = view
        try {
            val holder: ViewHolder?
            if (view == null) {
                // Runs before inflating, and only when a new row view is created, not when a
                // recycled one is reused.
                val displayTheme = DisplayTheme(context)
                displayTheme.setThemeWithActionBar()

                view = LayoutInflater.from(context).inflate(template, null)
                holder = ViewHolder(view)

                view!!.tag = holder
            } else {
                holder = view.tag as? ViewHolder
            }

            val item = getItem(position)

            holder?.name?.setText(item.label)
            // Both branches set visibility because a recycled view still carries the state of the
            // row it showed before.
            if(item.selected){
                holder?.imageSelected?.visibility = View.VISIBLE
                holder?.imageNonSelected?.visibility = View.GONE
            } else {
                holder?.imageSelected?.visibility = View.GONE
                holder?.imageNonSelected?.visibility = View.GONE
            }

        } catch (e: java.lang.Exception) {
        }

        return view!!
    }

    override fun getItem(position: Int): ListData {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * The position doubles as the id, so an item's id changes when items before it are inserted or
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
