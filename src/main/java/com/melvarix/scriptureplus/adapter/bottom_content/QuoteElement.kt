/*
 * Binds a quote note into the row during construction, in the same steps as the Q&A binding. The
 * title is cut to 40 characters plus "...", the thumbnail shows a fixed quote drawable sized 40dp
 * square, and the citation, parsed from HTML to plain text, fills the name field.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import android.text.Html
import android.util.TypedValue
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.Quote

class QuoteElement(val holder: BottomContentRecyclerView.ViewHolder, val item: Quote) {
    init {
        var title = ""

        if (item.title.length > 40) {
            title = item.title.substring(0, 40) + "..."
        } else {
            title = item.title
        }

        holder.imageContentInsightsThumbnail?.setImageResource(R.drawable.btn_bottom_view_quote_rounded)

        // At density 3.0 the 40dp size becomes 120 pixels, and toInt drops any fraction, so at
        // density 1.33 the 53.2 pixels become 53.
        val height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Application.instance.resources.displayMetrics
        ).toInt()

        val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Application.instance.resources.displayMetrics
        ).toInt()

        holder.imageContentInsightsThumbnail?.layoutParams?.height = height
        holder.imageContentInsightsThumbnail?.layoutParams?.width = width

        holder.txtContentInsightsName?.text =
                Html.fromHtml(item.citation).toString()

        holder.txtContentInsightsTitle?.text = title
    }
}
