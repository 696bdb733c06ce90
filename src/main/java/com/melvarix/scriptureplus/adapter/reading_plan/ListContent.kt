/*
 * Lists reading-plan section contents through a BaseAdapter, each row showing a label and a
 * completion image chosen from SectionContents.completed. Tapping the image reports the opposite
 * state for that one item through onSelectClick and then redraws the list. The adapter never
 * writes the flag itself.
 */
package com.melvarix.scriptureplus.adapter.reading_plan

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
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

class ListContent(
    var context: Context,
    private var items: ArrayList<ListData>,
    private var template: Int = R.layout.template_listview_simple,
    var onSelectClick: ((
        checked: Boolean, contents: List<SectionContents>
    ) -> Unit)
) : BaseAdapter() {

    /**
     * Only swaps the list reference; callers must call notifyDataSetChanged for the rows to show
     * the new list.
     */
    fun updateList(items: ArrayList<ListData>) {
        this.items = items
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        var view = view
        val holder: ViewHolder?
        if (view == null) {
            val displayTheme = DisplayTheme(context)
            displayTheme.setThemeWithActionBar()
            view = LayoutInflater.from(context).inflate(template, null)
            holder = ViewHolder(view)
            view!!.tag = holder
        } else {
            holder = view.tag as? ViewHolder
        }

        val item = getItem(position)
        // Every item's model must be a SectionContents; the as cast throws otherwise.
        val contents = item.model as SectionContents

        holder?.name?.text = item.label

        // The background is set in both branches because a recycled view keeps the drawable of its
        // previous row.
        if (contents.completed) {
            holder?.image?.background = Application.instance
                .resources.getDrawable(
                AppRun.resolveResourceCustom("ReadingPlansCheck"))
        } else {
            holder?.image?.background =
                Application.instance.resources.getDrawable(
                    R.drawable.circle_bordered_default)
        }
        // Toggle the completion state of this content item
        holder?.image?.setOnClickListener {
            onSelectClick(!contents.completed, listOf(contents))
            // The redraw shows the new state only if onSelectClick has changed contents.completed
            // by the time it returns. For example, an incomplete item sends (true, [contents]) and
            // reappears checked once the callback has set completed.
            notifyDataSetChanged()
        }

        return view!!
    }

    private class ViewHolder(vista: View) {
        var name: TextView? = null
        var image: ImageView? = null

        init {
            name = vista.findViewById(R.id.name)
            image = vista.findViewById(R.id.imageSelectParent)
        }
    }

    override fun getItem(position: Int): ListData {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
