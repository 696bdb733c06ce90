/*
 * Fills one bottom-panel row from a QA when it is constructed. It shows a fixed icon at 40 dp
 * square, the shortened question as the title and the answer as plain text. Missing views are
 * skipped.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import android.text.Html
import android.util.TypedValue
import android.view.ViewGroup
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

class QAElement(
    val holder: BottomContentRecyclerView.ViewHolder,
    val item: QA
) {
    init {
        // Questions over 40 characters are cut to 40 and end in "...".
        val title = if (item.question.length > 40) "${item.question.substring(0, 40)}..." else item.question
        holder.imageContentInsightsThumbnail?.setImageResource(R.drawable.btn_bottom_view_qa_rounded)

        // Both sides use the same dp-to-pixel conversion, giving 80 px at density 2.0.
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

        // The answer is parsed as HTML and only its text is kept, so markup tags never appear.
        holder.txtContentInsightsName?.text = Html.fromHtml(item.answer).toString()
        holder.txtContentInsightsTitle?.text = title
    }
}
