/*
 * Adapts a list of ListData to a BaseAdapter, showing each entry's label and one of two marker
 * images depending on whether it is selected. Rows reuse the recycled view and its tagged
 * ViewHolder, so getView sets both images' visibility on every call.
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

class ListArray(var context : Context,
                private var items: ArrayList<ListData>,
                private var template: Int) : BaseAdapter() {

    /**
     * Swaps the backing list only; the widget shows the new items after notifyDataSetChanged is
     * called or it lays out again.
     */
    fun updateList(items: ArrayList<ListData>){
        this.items = items
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder?
        var vi:View? = convertView
        if (vi == null) {
            // Runs only when a fresh row is inflated; recycled rows skip it.
            DisplayTheme(context).setThemeWithActionBar()
            val inflater: LayoutInflater? = LayoutInflater.from(context)
            vi = inflater!!.inflate(template, null)
            holder = ViewHolder(vi)
            vi.tag = holder
        } else {
            holder = vi.tag as? ViewHolder
        }
        val model = getItem(position)

        holder?.name?.text = model.label

        if(model.selected){
            holder?.imageSelected?.visibility = View.VISIBLE
            holder?.imageNonSelected?.visibility = View.GONE
        }else{
            holder?.imageSelected?.visibility = View.GONE
            holder?.imageNonSelected?.visibility = View.VISIBLE
        }

        return vi!!
    }

    override fun getItem(i: Int): ListData {
        return items[i]
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Ids are positions, so they do not stay with an item when the list changes.
     */
    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }

    private class ViewHolder(vista: View){
        var name = vista.findViewById<TextView>(R.id.name)
        var imageSelected = vista.findViewById<ImageView>(R.id.imageView_selected)
        var imageNonSelected = vista.findViewById<ImageView>(R.id.imageView_non_selected)
    }

}
