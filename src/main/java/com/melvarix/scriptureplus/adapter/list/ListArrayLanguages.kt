/*
 * Binds ListData entries to rows built from the given template, showing each label and making the
 * selected image visible for selected entries. Rows are recycled through a ViewHolder stored in
 * each row's tag. Any exception thrown while inflating or binding is caught and ignored before the
 * row is returned.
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

import java.util.ArrayList

class ListArrayLanguages(var context: Context, val items : ArrayList<ListData>, private val template: Int): BaseAdapter(){

    /**
     * Caches the row's child views so that recycled rows skip findViewById. A field is null when
     * the template has no view with that id.
     */
    private class ViewHolder(vista: View) {
        var name: TextView? = vista.findViewById<View>(R.id.name) as TextView?
        var imageSelected: ImageView? = vista.findViewById<View>(R.id.imageView_selected) as ImageView?
        var imageNonSelected: ImageView? = vista.findViewById<View>(R.id.imageView_non_selected) as ImageView?
    }

    override fun getView(position: Int, vista: View?, parent: ViewGroup?): View {
        var vista = vista
        var holder: ViewHolder?
        try {
            // Only a null view is inflated. A recycled view gets its holder back from its tag, and
            // the cast yields null if the tag holds something else.
            if (vista == null) {
                DisplayTheme(context).setThemeWithActionBar()
                val inflater = LayoutInflater.from(this.context)
                vista = inflater.inflate(this.template, null)
                holder = ViewHolder(vista)
                vista.tag = holder
            } else{
                holder = vista.tag as? ViewHolder
            }
            val view = getItem(position)
            holder?.name?.text = view.label
            // The non-selected image is set to GONE in both branches, so a row shows either the
            // selected image or neither image.
            if (view.selected){
                holder?.imageSelected?.visibility = View.VISIBLE
                holder?.imageNonSelected?.visibility = View.GONE
            } else {
                holder?.imageSelected?.visibility = View.GONE
                holder?.imageNonSelected?.visibility = View.GONE
            }
        } catch (e:Exception){

        }
        return vista!!
    }

    override fun getItem(position: Int): ListData {
        return this.items[position]
    }

    override fun getCount(): Int {
        return this.items.size
    }

    /**
     * The id is the position, so it changes when the list is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
