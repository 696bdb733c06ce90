/*
 * Binds a list of ListData entries to rows, showing each entry's label and marking selected
 * entries with the pressed chapter background and white text. Each row keeps a ViewHolder in its
 * tag so that recycled rows reuse their child views. updateList swaps the backing list, and the
 * rows redraw once notifyDataSetChanged is called on this adapter.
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
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.basic.ListData

import java.util.ArrayList

class ListArrayChapter(var context: Context, private var items : ArrayList<ListData>, private var template: Int = R.layout.template_listview_simple)
    : BaseAdapter(){

    /**
     * This only replaces the reference that getView, getItem and getCount read. It does not copy
     * the list or notify any observer.
     */
    fun updateList(items: ArrayList<ListData>) {
        this.items = items
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById. A field stays null
     * when the template lacks that id, and the safe calls in getView then skip it.
     */
    private class ViewHolder(vista: View) {
        var name: TextView? = vista.findViewById<View>(R.id.name) as TextView?
        var imageSelected: ImageView? = vista.findViewById<View>(R.id.imageView_selected) as ImageView?
        var imageNonSelected: ImageView? = vista.findViewById<View>(R.id.imageView_non_selected) as ImageView?
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var holder: ViewHolder?
        if (convertView == null) {
            // This runs only when a fresh row is inflated, never for a recycled one.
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
        // Both branches set the background and the text color, so a recycled row that was selected
        // earlier does not keep its highlight.
        if (view.selected){
            holder?.name?.setBackgroundResource(R.drawable.btn_chapter_pressed)
            holder?.name?.setTextColor(Application.getInstance().resources.getColor(R.color.colorWhite));
        } else {
            holder?.name?.setBackgroundResource(R.drawable.btn_chapter_base)
            holder?.name?.setTextColor(AppRun.resolveResourceCustom("ColorChapterText"))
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
     * The id is the position, so an entry's id changes when the list is replaced or reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
