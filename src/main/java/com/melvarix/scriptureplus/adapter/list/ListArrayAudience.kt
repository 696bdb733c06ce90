/*
 * Lists ListData entries that wrap an Audience, showing each label on a card with a person image.
 * Entries whose audience has no usable description get a disabled card color and a disabled image.
 * Every other row gets the card's default color back, because recycled views keep whatever the
 * previous row set.
 */
package com.melvarix.scriptureplus.adapter.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.notes.Audience

class ListArrayAudience(var context : Context, val items: ArrayList<ListData>, private val template: Int): BaseAdapter() {
    private class ViewHolder(view: View){
        var title: TextView? = view.findViewById(R.id.title)
        var audienceCard: CardView? = view.findViewById(R.id.audienceCard)
        var imageContentHistoricalThumbnail: ImageView? = view.findViewById(R.id.image_content_historical_thumbnail)
        /**
         * Captured from the inflated layout once per holder, so each bind can restore it after the
         * view was used for a disabled row.
         */
        val defaultCardBackground = audienceCard?.cardBackgroundColor
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var vi:View? = convertView
        val holder: ViewHolder?

        if (vi == null) {
            DisplayTheme(context).setThemeWithActionBar()
            val inflater: LayoutInflater? = LayoutInflater.from(context)
            vi = inflater!!.inflate(template, null)
            holder= ViewHolder(vi)
            vi.tag = holder
        } else {
            holder = vi.tag as? ViewHolder
        }
        val model = getItem(position)
        // Each item's model must be an Audience; any other type throws ClassCastException here.
        val audience = model.model as Audience

        holder?.title?.text = model.label
        // Reset to the enabled image and the default color first, so the check below only
        // overrides them for disabled rows.
        holder?.imageContentHistoricalThumbnail?.setImageResource(AppRun.resolveResourceCustom("PersonImage"))
        holder?.audienceCard?.setCardBackgroundColor(holder?.defaultCardBackground)

        // Both an empty description and the literal four-letter text "null" count as missing.
        if(audience.description.isEmpty() || audience.description == "null"){
            holder?.audienceCard?.setCardBackgroundColor(Application.instance.resources.getColor(R.color.color_light_disabled_historical_background))
            holder?.imageContentHistoricalThumbnail?.setImageResource(AppRun.resolveResourceCustom("PersonImageDisable"))
        }

        return vi!!
    }

    override fun getItem(i: Int): ListData {
        return items[i]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }
}
