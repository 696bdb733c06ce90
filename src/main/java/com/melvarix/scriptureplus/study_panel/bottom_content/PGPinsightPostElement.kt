/*
 * Fills one bottom-panel row from a PGPinsightPost as soon as it is constructed, with a shortened
 * title, the author and a thumbnail loaded by Glide. Each nullable view is skipped when it is
 * absent.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import android.util.TypedValue
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

class PGPinsightPostElement(
    val holder: BottomContentRecyclerView.ViewHolder,
    val item: PGPinsightPost
) {
    init {
        // Titles over 40 characters keep their first 40 and gain "...", so a 50-character title
        // becomes 43 characters.
        val title = if (item.title.length > 40) "${item.title.substring(0, 40)}..." else item.title
        holder.imageContentInsightsThumbnail?.layoutParams?.height = 100
        holder.imageContentInsightsThumbnail?.layoutParams?.width = 100

        // A missing thumbnail view makes the !! throw here, so loading is skipped. Any load or
        // memory error is also swallowed, and the text is still set.
        try {
            Glide.with(Application.instance.baseContext)
                .load(item.img100)
                .centerCrop()
                .placeholder(R.drawable.image_loading_outline)
                .into(holder.imageContentInsightsThumbnail!!)
        } catch (exc: Exception) {
        } catch (exc: OutOfMemoryError) {
        }

        holder.txtContentInsightsName?.text = item.author

        // 70 dp is converted to pixels and truncated, giving 140 at density 2.0. This replaces the
        // 100 set above.
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            70.0f,
            Application.instance.resources.displayMetrics
        ).toInt()
        val width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            70.0f,
            Application.instance.resources.displayMetrics
        ).toInt()

        val params: ViewGroup.LayoutParams? = holder.imageContentInsightsThumbnail?.layoutParams
        params?.height = height

        val params2: ViewGroup.LayoutParams? = holder.imageContentInsightsThumbnail?.layoutParams
        params2?.width = width

        holder.txtContentInsightsTitle?.text = title
    }
}
