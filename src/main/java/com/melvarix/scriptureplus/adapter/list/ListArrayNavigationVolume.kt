/*
 * Adapts a list of ListData entries into rows for an AdapterView, each showing the entry's label
 * beside a fixed chevron icon. Rows are inflated from the layout id given at construction, and
 * their child views are cached in a ViewHolder kept in the view tag. getView reads the entry
 * through getItem, applies the theme colours, then overrides them for entries marked selected.
 * updateList swaps the backing list that getItem and getCount read.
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

class ListArrayNavigationVolume(context: Context, items: ArrayList<ListData>, template: Int) : BaseAdapter() {
    var context = context
    private var items: ArrayList<ListData>? = items
    /**
     * Starts as the simple list layout, but the init block always replaces it with the
     * constructor's template argument.
     */
    private var template =  R.layout.template_listview_simple

    init {
        this.template = template
    }


    fun updateList(items: ArrayList<ListData>) {
        this.items = items
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        var holder: ViewHolder? = null
        // The theme is applied and the layout inflated only when no recycled row is offered; a
        // recycled row whose tag is not a ViewHolder leaves holder null, so every setter below is
        // skipped.
        if (view == null) {
            val theme = DisplayTheme(context)
            theme.setThemeWithActionBar()
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(this.template, null)
            holder = ViewHolder(view)
            view!!.tag = holder
        } else {
            val tag = view.tag
            holder = if (tag is ViewHolder) {
                tag
            } else {
                null
            }
        }
        val item = getItem(position)

        // SETTINGS
        holder?.name?.text = item.label
        holder?.image?.setImageResource(R.drawable.ic_chevron_right_white_32dp)

        // Default colours are set on every call, so a recycled row that last showed a selected
        // entry loses its highlight before the selection check below.
        holder?.row?.setBackgroundColor(AppRun.resolveResourceCustom("ColorViewBackground"))
        holder?.name?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))

        // SELECT BACKGROUND
        if (item.selected) {
            holder?.row?.setBackgroundColor(Application.instance.resources.getColor(R.color.color_light_primary))
            holder?.name?.setTextColor(Application.instance.resources.getColor(R.color.color_dark_font))
        }

        return view

    }

    override fun getItem(position: Int): ListData {
        return (items?.get(position))!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items?.size!!
    }

    private class ViewHolder(vista: View) {
        var name = vista.findViewById<View>(R.id.name) as TextView?
        var row = vista.findViewById<View>(R.id.lyRow) as LinearLayout?
        var image = vista.findViewById<View>(R.id.imageMenu) as ImageView?
    }
}
