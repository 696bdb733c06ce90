/*
 * Fills the insights card of a bottom-content ViewHolder for a Commentary: a fixed commentary
 * thumbnail sized to 40 dp, the citation rendered from HTML markup, and the title cut to 40
 * characters.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import android.text.Html
import android.util.TypedValue
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

public class CommentaryElement(val holder: BottomContentRecyclerView.ViewHolder, val item: Commentary)
{
    init
    {
        // Titles over 40 characters keep their first 40 and gain "...", so a 55-character title
        // shows as 43 characters. A title of exactly 40 stays whole.
        val titleTrunked = if (item.title.length > 40)
            item.title.substring(0,40) + "..."
        else
            item.title

        holder.imageContentInsightsThumbnail?.setImageResource(R.drawable.btn_bottom_view_commentary_rounded)
        // 40 dp becomes pixels through the display density, for example 80 px at density 2.0.
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, Application.instance.resources.displayMetrics).toInt()
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, Application.instance.resources.displayMetrics).toInt()

        holder.imageContentInsightsThumbnail?.layoutParams?.height = height
        holder.imageContentInsightsThumbnail?.layoutParams?.width = width

        holder.txtContentInsightsName?.text = Html.fromHtml(item.citation)
        holder.txtContentInsightsTitle?.text = titleTrunked
    }
}
