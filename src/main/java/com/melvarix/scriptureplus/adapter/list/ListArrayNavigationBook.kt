/*
 * Binds ListData entries to navigation rows that show a label and a right chevron. Row background
 * and text use theme colors resolved by name, and selected entries are highlighted with the
 * primary light color and dark text. Rows are recycled through a ViewHolder kept in each row's
 * tag, and updateList swaps the backing list for later getView, getItem and getCount calls.
 */
package com.melvarix.scriptureplus.adapter.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.basic.ListData

import java.util.ArrayList

class ListArrayNavigationBook(var context: Context, private var items : ArrayList<ListData>, private var template: Int = R.layout.template_listview_simple)
            : BaseAdapter(){
    /**
     * Caches the row layout, label and menu image so that recycled rows skip findViewById. Any of
     * these is null if the template lacks that id.
     */
    private class ViewHolder(vista: View) {
        var name: TextView? = vista.findViewById<View>(R.id.name) as TextView?
        var row: LinearLayout? = vista.findViewById<View>(R.id.lyRow) as LinearLayout?
        var image: ImageView? = vista.findViewById<View>(R.id.imageMenu) as ImageView?
    }

    /**
     * This replaces only the reference. Rows redraw once notifyDataSetChanged is called.
     */
    fun updateList(items: ArrayList<ListData>) {
        this.items = items
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var holder: ViewHolder?
        if (convertView == null) {
            // This runs only when a new row is inflated, not when a row is recycled.
            DisplayTheme(context).setThemeWithActionBar()

            val inflater = LayoutInflater.from(this.context)
            convertView = inflater.inflate(this.template, null)
            holder = ViewHolder(convertView)
            convertView.tag = holder
        } else{
            holder = convertView.tag as? ViewHolder
        }

        val view = getItem(position)
        holder?.name?.text = view.label
        // The chevron is set on every bind, whether or not the row is selected.
        holder?.image?.setImageResource(R.drawable.ic_chevron_right_white_32dp)

        // Theme colors are applied to every row first, and selected rows then override them.
        // Without this reset, a recycled row that was highlighted would keep the highlight.
        holder?.row?.setBackgroundColor(AppRun.resolveResourceCustom("ColorViewBackground"))
        holder?.name?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))
        if (view.selected){
            holder?.row?.setBackgroundColor(Application.getInstance().resources.getColor(R.color.color_light_primary))
            holder?.name?.setTextColor(Application.getInstance().resources.getColor(R.color.color_dark_font))
        }

        return convertView!!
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
