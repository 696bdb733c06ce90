/*
 * Binds ListData entries to rows inflated from a layout chosen by the caller, reusing child views
 * through a ViewHolder stored in the row's tag. Each row shows the entry's label and sets two
 * icons according to its selected flag. Any exception while building or filling a row is
 * swallowed, so a failed bind leaves the row as it was.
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

/**
 * template is the layout resource inflated for every new row, which lets one adapter serve
 * different row designs.
 */
class ListArrayThemes (var context: Context, val items: ArrayList<ListData>, private val template: Int) : BaseAdapter() {

    override fun getView(position: Int, vistaReciclada: View?, parent: ViewGroup?): View {

        var vista = vistaReciclada

        try {
            val holder: ViewHolder?
            if (vista == null) {
                DisplayTheme(context).setThemeWithActionBar()
                val inflador = LayoutInflater.from(context)
                vista = inflador.inflate(template, null)
                holder = ViewHolder(vista)
                vista.tag = holder
            } else {
                holder = vista.tag as? ViewHolder
            }

            val themes = getItem(position)

            if (holder != null) {
                holder.name?.text = themes.label
            }

            // Selected rows show imageSelected and hide imageNonSelected; unselected rows set both
            // icons to GONE.
            if (themes.selected) {
                if (holder != null) {
                    holder.imageSelected?.visibility = View.VISIBLE
                }
                if (holder != null) {
                    holder.imageNonSelected?.visibility = View.GONE
                }
            } else {
                if (holder != null) {
                    holder.imageSelected?.visibility = View.GONE
                }
                if (holder != null) {
                    holder.imageNonSelected?.visibility = View.GONE
                }
            }
        }catch (e : Exception) {
        }
        // If inflation threw inside the try block, vista is still null here and this call throws.
        return vista!!
    }

    override fun getItem(position: Int): ListData {
        return items.get(position)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ViewHolder(vista: View) {
        var name : TextView? = vista.findViewById(R.id.multiply)
        var imageSelected : ImageView? = vista.findViewById(R.id.imageView_non_selected)
        var imageNonSelected : ImageView? = vista.findViewById(R.id.imageView)
    }
}
