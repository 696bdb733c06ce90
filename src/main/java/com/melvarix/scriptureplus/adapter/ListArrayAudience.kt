/*
 * Adapts a list of ListData rows whose models are Audience objects, showing each row's label on a
 * card. A row whose audience description is empty, or is the text "null", gets a fixed disabled
 * background color. Any other row gets back the card color captured when its holder was created.
 * Holders live in the view tags, so recycled rows skip the view lookups.
 */
package com.melvarix.scriptureplus.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.notes.Audience

class ListArrayAudience(context: Context, val items: ArrayList<ListData>, private val template: Int) : BaseAdapter() {
    var context: Context

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        @SuppressLint("ViewHolder") var vista = convertView
        val holder: ViewHolder?
        if (vista == null) {
            DisplayTheme(context).setThemeWithActionBar()
            vista = LayoutInflater.from(context).inflate(template, null)
            holder = ViewHolder(vista)
            vista.tag = holder
        } else {
            // The as? cast yields null for a foreign tag, and the writes below then skip every
            // view.
            holder = vista.tag as? ViewHolder
        }
        val item = getItem(position)
        // Each row's model has to be a non-null Audience, otherwise this cast throws.
        val audience = item.model as Audience
        if (holder != null) {
            if (holder.title != null) holder.title!!.text = item.label
        }
        // The literal text "null" counts as empty. Both branches set a color, so a recycled card
        // never keeps the disabled color left by an earlier row.
        if (audience.description.isEmpty() || audience.description == "null") {
            if (holder != null) {
                if (holder.audienceCard != null) holder.audienceCard!!.setCardBackgroundColor(Application.instance.resources.getColor(R.color.color_light_disabled_historical_background))
            }
        } else if (holder != null && holder.audienceCard != null) {
            // Restores the color read from this card when its holder was built.
            holder.audienceCard!!.setCardBackgroundColor(holder.defaultCardColor)
        }
        return vista!!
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

    private class ViewHolder(vista: View) {
        var title: TextView?
        var audienceCard: CardView?

        init {
            // Bound by id as it stands: the title is the view with id textinput_error.
            title = vista.findViewById<View>(R.id.textinput_error) as TextView?
            audienceCard = vista.findViewById<View>(R.id.audienceCard) as CardView?
        }

        /**
         * Declared after the init block, so it is computed once audienceCard has been found. It
         * captures the layout's original color, or null when the card is missing, and later
         * recoloring cannot change it.
         */
        val defaultCardColor = audienceCard?.cardBackgroundColor
    }

    init {
        this.context = context
    }
}
