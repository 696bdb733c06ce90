/*
 * Shows a list of ListData entries, each wrapping a BookVersion, as rows with a label and an
 * overflow icon, and highlights entries marked selected. Rows are recycled through a ViewHolder
 * that remembers each row's default look, so unselected rows can be reset. Tapping the icon opens
 * a popup menu. Its read, download and delete choices go to the OnMenuItemClick callback with that
 * row's BookVersion. updateList swaps the backing list that getCount, getItem and getView read.
 */
package com.melvarix.scriptureplus.adapter.list

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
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

class ListArrayVersion(context: Context, items: ArrayList<ListData>, val onMenuItemClick: OnMenuItemClick) : BaseAdapter() {

    /**
     * Caches the row's child views. At creation it also records their default text colors,
     * background and icon, which the unselected branch of getView puts back on recycled rows.
     */
    private class ViewHolder(vista: View) {
        var name: TextView?
        var row: LinearLayout?
        var image: ImageView?
        val defaultTextColors: ColorStateList?
        val defaultBackground: Drawable.ConstantState?
        val defaultImage: Drawable?

        init {
            name = vista.findViewById(R.id.name)
            row = vista.findViewById(R.id.lyRow)
            image = vista.findViewById(R.id.imageMenu)
            defaultTextColors = name?.textColors
            // Keeps the constant state rather than the drawable, so each reset builds a fresh
            // drawable instead of sharing one instance between rows.
            defaultBackground = row?.background?.constantState
            defaultImage = image?.drawable
        }
    }

    interface OnMenuItemClick {
        fun onReadNow(bookVersion: BookVersion)
        fun onDownload(bookVersion: BookVersion)
        fun onDelete(bookVersion: BookVersion)
    }

    var context = context
    private var items = items
    private var template = R.layout.template_listview_simple

    init {
        this.template = R.layout.template_listview_simple
    }

    fun updateList(items: ArrayList<ListData>) {
        this.items = items
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View?
        val holder: ViewHolder?

        if (convertView == null) {
            // Only new rows run the theme setup and inflation; recycled rows reuse the holder
            // stored in the view tag.
            val theme = DisplayTheme(this.context)
            theme.setThemeWithActionBar()
            view = LayoutInflater.from(this.context).inflate(R.layout.template_listview_navigation_version, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as? ViewHolder
        }

        val item = getItem(position)
        // Every item's model must be a BookVersion, otherwise this cast throws ClassCastException.
        val version = item.model as BookVersion

        holder?.name?.text = item.label

        if (item.selected) {
            holder?.image?.setImageResource(R.drawable.ic_more_vert_dark_32dp)
            holder?.row?.setBackgroundColor(Application.instance.resources.getColor(R.color.color_light_primary))
            holder?.name?.setTextColor(Application.instance.resources.getColor(R.color.color_dark_font))
        } else if (holder != null) {
            holder.image?.setImageDrawable(holder.defaultImage)
            holder.row?.background = holder.defaultBackground?.newDrawable()
            holder.defaultTextColors?.let { holder.name?.setTextColor(it) }
        }

        // A new listener is set on each bind, so the popup acts on this position's version and not
        // on the one the recycled row showed earlier.
        holder?.image?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val menu = PopupMenu(context, v)

                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                        when (menuItem?.itemId) {
                            R.id.readNow -> {
                                onMenuItemClick.onReadNow(version)
                            }
                            R.id.download -> {
                                onMenuItemClick.onDownload(version)
                            }
                            R.id.delete -> {
                                onMenuItemClick.onDelete(version)
                            }
                            else -> return onMenuItemClick(menuItem)
                        }
                        return true
                    }
                })

                menu.inflate(R.menu.popup_version_menu)

                // Download and delete start hidden, then one is shown by load state. For example,
                // a selected version with its verses loaded shows neither, since delete is hidden
                // again below.
                menu.menu.findItem(R.id.delete).isVisible = false
                menu.menu.findItem(R.id.download).isVisible = false

                if (!version.verses_loaded) {
                    menu.menu.findItem(R.id.download).isVisible = true
                } else {
                    menu.menu.findItem(R.id.delete).isVisible = true
                }

                if (item.selected) {
                    menu.menu.findItem(R.id.delete).isVisible = false
                }

                menu.show()
            }
        })

        return view!!
    }

    override fun getItem(position: Int): ListData {
        return items[position]
    }

    /**
     * Ids are simply positions, so they do not stay stable across updateList.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }
}
