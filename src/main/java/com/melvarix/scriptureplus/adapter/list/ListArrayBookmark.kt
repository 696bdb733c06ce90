/*
 * Shows Bookmark rows in a BaseAdapter list. An item of type 99999 is drawn as a tile row, and
 * every other item as a reference line with its book and version. When an OnMenuItemClick is
 * given, each non-tile row shows a menu button whose popup sends delete or update back through
 * that callback with the row's bookmark. Recycled rows keep their ViewHolder in the view tag, so
 * each bind rewrites background, text, size and button visibility.
 */
package com.melvarix.scriptureplus.adapter.list

import android.content.Context
import android.util.TypedValue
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
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.Bookmark

class ListArrayBookmark(var context : Context,
                             private var items: ArrayList<Bookmark>,
                             private var template: Int,
                             val onMenuItemClick: OnMenuItemClick?) : BaseAdapter() {

    /**
     * Replaces the backing list without notifying; call notifyDataSetChanged afterwards to redraw.
     */
    fun updateList(items: ArrayList<Bookmark>){
        this.items = items
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder?
        var vi:View? = convertView
        if (vi == null) {
            DisplayTheme(context).setThemeWithActionBar()
            val inflater: LayoutInflater? = LayoutInflater.from(context)
            vi = inflater!!.inflate(template, null)
            holder = ViewHolder(vi)
            vi.tag = holder
        } else {
            holder = vi.tag as? ViewHolder
        }
        val model = getItem(position)

        // Type 99999 rows get the tile background, a blank name and the uppercased sub book name
        // at 15sp; e.g. subBookName "Psalms" shows as "PSALMS".
        if(model.type == 99999){
            holder?.row?.setBackgroundResource(AppRun.resolveResourceCustom("ColorCellTile"))
            holder?.name?.text  = ""
            holder?.subTitle?.text = model.subBookName.toString().toUpperCase()
            holder?.subTitle?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        }else {
            // Resource 0 clears any tile background a recycled view kept from an earlier row.
            holder?.row?.setBackgroundResource(0)
            // E.g. sub book "John", chapter 3, verse 16 gives "John 3:16"; type 2 rows leave the
            // version out of the subtitle.
            holder?.name?.text  = "${model.subBookName} ${model.chapterNumber}:${model.verseNumber}"
            holder?.subTitle?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            if(model.type == 2)
                holder?.subTitle?.text = "${model.bookName}"
            else
                holder?.subTitle?.text = "${model.bookName}, ${model.versionId}"
        }

        // Hidden first, so a recycled row never keeps a button shown for an earlier row.
        holder?.image?.visibility = View.INVISIBLE
        if(onMenuItemClick != null && model.type != 99999) {
            holder?.image?.visibility = View.VISIBLE
            // The listener is set again on every bind, so the popup acts on the bookmark now
            // shown, not on one from an earlier use of the view.
            holder?.image?.setOnClickListener {view ->
                val menu = PopupMenu(context, view)
                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                        when (menuItem?.itemId) {
                            R.id.delete -> {
                                onMenuItemClick?.onDelete(model)
                            }
                            R.id.update -> {
                                onMenuItemClick?.onUpdate(model)
                            }
                            else -> return onMenuItemClick(menuItem)
                        }

                        return true
                    }

                })

                menu.inflate(R.menu.popup_bookmark_menu)
                menu.show()
            }

        }
        return vi!!
    }

    override fun getItem(i: Int): Bookmark {
        return items[i]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }

    interface OnMenuItemClick {
        fun onUpdate(currentBookMark:Bookmark)
        fun onDelete(currentBookMark:Bookmark)
    }

    private class ViewHolder(vista: View){
        var name = vista.findViewById<TextView>(R.id.name)
        var subTitle = vista.findViewById<TextView>(R.id.sub_title)
        var row = vista.findViewById<LinearLayout>(R.id.lyRow)
        var image = vista.findViewById<ImageView>(R.id.imageMenu)
    }

}
