/*
 * Binds a Commentary note into the insights views of a bottom-content row when constructed: it
 * shortens the title, fixes the thumbnail at a 40dp square and renders the citation as HTML.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import android.text.Html
import android.util.TypedValue

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.Commentary

class CommentaryElement (val holder: BottomContentRecyclerView.ViewHolder, val item: Commentary) {

    init {

        var truncatedTitle = ""
        // Titles over 40 characters keep their first 40 plus "...", so a 50-character title shows
        // as 43 characters, while titles of 40 or fewer show unchanged.
        if(item.title.length > 40) {
            truncatedTitle = item.title.substring(0,40) + "..."
        } else truncatedTitle = item.title
        holder.imageContentInsightsThumbnail?.setImageResource(R.drawable.btn_bottom_view_commentary_rounded)
        // Converts 40dp to pixels for the current screen density, giving for example 80 px at
        // density 2.0.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F, Application.instance.resources.displayMetrics).toInt()
        val py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F, Application.instance.resources.displayMetrics).toInt()
        holder.imageContentInsightsThumbnail?.layoutParams?.height = px
        holder.imageContentInsightsThumbnail?.layoutParams?.width = py
        holder.txtContentInsightsName?.text = Html.fromHtml(item.citation)
        holder.txtContentInsightsTitle?.text = truncatedTitle
    }
}
