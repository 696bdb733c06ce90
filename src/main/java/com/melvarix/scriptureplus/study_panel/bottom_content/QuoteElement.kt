/*
 * Fills one bottom-panel row from a Quote when it is constructed, in the same way as a QA row. It
 * shows a fixed quote icon at 40 dp square, the shortened title and the citation as plain text.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import android.text.Html
import android.util.TypedValue
import android.view.ViewGroup
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

class QuoteElement(
    val holder: BottomContentRecyclerView.ViewHolder,
    val item: Quote
) {
    init {
        // Titles longer than 40 characters show the first 40 followed by "...", so a 41-character
        // title becomes 43 characters.
        val title = if (item.title.length > 40) "${item.title.substring(0, 40)}..." else item.title
        holder.imageContentInsightsThumbnail?.setImageResource(R.drawable.btn_bottom_view_quote_rounded)

        // 40 dp is converted to pixels for the device density and truncated, for example 60 at
        // density 1.5.
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            40.0f,
            Application.instance.resources.displayMetrics
        ).toInt()
        val width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            40.0f,
            Application.instance.resources.displayMetrics
        ).toInt()

        val params: ViewGroup.LayoutParams? = holder.imageContentInsightsThumbnail?.layoutParams
        params?.height = height

        val params2: ViewGroup.LayoutParams? = holder.imageContentInsightsThumbnail?.layoutParams
        params2?.width = width

        holder.txtContentInsightsName?.text = Html.fromHtml(item.citation).toString() //format HTML data to print only plain text
        holder.txtContentInsightsTitle?.text = title
    }
}
