/*
 * Binds ListData entries, each carrying a BookVersion as its model, to rows with a label and an
 * overflow image that opens a popup menu of actions for that version. Selected rows get a
 * highlight color, dark text and a dark menu icon. Other rows are restored to the look their
 * layout had when first inflated, which the ViewHolder captures. Menu choices go to the
 * OnMenuItemClick callbacks with the row's BookVersion. Whether download or delete is offered
 * depends on whether the version's verses are loaded and whether the row is selected.
 */
package com.melvarix.scriptureplus.adapter.list

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.models.BookVersion
import com.melvarix.scriptureplus.models.basic.ListData

import java.util.ArrayList

class ListArrayNavigationVersion(var context: Context, private var items : ArrayList<ListData>, val onMenuItemClick: OnMenuItemClick)
                : BaseAdapter(){

    private var template: Int = R.layout.template_listview_simple

    /**
     * These are callbacks for the popup menu, and each receives the BookVersion of the row whose
     * menu was opened.
     */
    interface OnMenuItemClick{
        fun onReadNow(bookVersion: BookVersion)
        fun onDelete(bookVersion: BookVersion)
        fun onDownload(bookVersion: BookVersion)
    }

    /**
     * Caches the row's views and their inflated appearance so that recycled rows skip findViewById
     * and can be reset.
     */
    private class ViewHolder(vista: View) {
        var name: TextView? = vista.findViewById<View>(R.id.name) as TextView?
        var row: LinearLayout? = vista.findViewById<View>(R.id.lyRow) as LinearLayout?
        var image: ImageView? = vista.findViewById<View>(R.id.imageMenu) as ImageView?
        val defaultTextColors = name?.textColors
        /**
         * These defaults, along with the text colors above, are captured once when the holder is
         * built, before any binding changes the row. That is why they hold the layout's original
         * look, which is used to restore unselected rows.
         */
        val defaultBackground = row?.background?.constantState
        val defaultImage = image?.drawable
    }

    fun updateList(items: ArrayList<ListData>) {
        this.items = items
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        var holder: ViewHolder?
        if (convertView == null) {
            DisplayTheme(context).setThemeWithActionBar()

            val inflater = LayoutInflater.from(this.context)
            convertView = inflater.inflate(R.layout.template_listview_navigation_version, null)
            holder = ViewHolder(convertView)
            convertView.tag = holder
        } else{
            holder = convertView.tag as? ViewHolder
        }

        val view = getItem(position)
        // Every item's model has to be a BookVersion. Any other model throws a ClassCastException
        // here.
        val version = view.model as BookVersion

        holder?.name?.text = view.label
        // Selected rows are painted explicitly. Unselected rows are reset to the captured
        // defaults, so a recycled row loses any earlier highlight.
        if (view.selected){
            holder?.image?.setImageResource(R.drawable.ic_more_vert_dark_32dp)
            holder?.row?.setBackgroundColor(Application.getInstance().resources.getColor(R.color.color_light_primary))
            holder?.name?.setTextColor(Application.getInstance().resources.getColor(R.color.color_dark_font))
        } else if (holder != null) {
            holder.image?.setImageDrawable(holder.defaultImage)
            // newDrawable gives this row its own drawable built from the saved constant state,
            // rather than sharing one drawable object between rows.
            holder.row?.background = holder.defaultBackground?.newDrawable()
            holder.defaultTextColors?.let { holder.name?.setTextColor(it) }
        }


        // A new listener is set on every bind and replaces the previous one, so the menu acts on
        // the version this row now shows.
        holder?.image?.setOnClickListener { v ->
            val menu = PopupMenu(context, v)
            menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                    val id = menuItem?.itemId
                    // The handled actions return true to mark the click as consumed.
                    return when (id) {
                        R.id.readNow -> {
                            onMenuItemClick.onReadNow(version)
                            true
                        }
                        R.id.download -> {
                            onMenuItemClick.onDownload(version)
                            true
                        }
                        R.id.delete -> {
                            onMenuItemClick.onDelete(version)
                            true
                        }
                        else -> this.onMenuItemClick(menuItem)
                    }
                }
            })
            menu.inflate(R.menu.popup_version_menu)
            // Download and delete are hidden first, and then one of them is shown: download when
            // verses_loaded is false, delete when it is true.
            menu.menu.findItem(R.id.delete).setVisible(false)
            menu.menu.findItem(R.id.download).setVisible(false)
            if (!version.verses_loaded) {
                menu.menu.findItem(R.id.download).setVisible(true)
            } else {
                menu.menu.findItem(R.id.delete).setVisible(true)
            }
            // A selected row never offers delete. So a selected version with loaded verses shows
            // neither download nor delete.
            if (view.selected){
                menu.menu.findItem(R.id.delete).setVisible(false)
            }
            menu.show()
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
