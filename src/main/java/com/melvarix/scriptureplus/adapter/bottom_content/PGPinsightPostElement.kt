/*
 * Binds one insight post to a bottom-content row as a side effect of construction: the title is
 * shortened, img100 is loaded into the thumbnail by Glide, the author fills the name field and the
 * thumbnail is sized 70dp square.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import android.util.TypedValue
import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.PGPinsightPost

class PGPinsightPostElement(val holder: BottomContentRecyclerView.ViewHolder, val item: PGPinsightPost) {

    init {
        var title = ""

        // Titles longer than 40 characters keep their first 40 and gain "...", so a 50-character
        // title shows as 43 characters, while one of exactly 40 is shown whole.
        if (item.title.length > 40) {
            title = item.title.substring(0, 40) + "..."
        } else {
            title = item.title
        }

        holder.imageContentInsightsThumbnail?.layoutParams?.height = 100
        holder.imageContentInsightsThumbnail?.layoutParams?.width = 100

        // Any exception or OutOfMemoryError while loading is caught and ignored, including the
        // NullPointerException thrown when the holder has no thumbnail view, so the name and title
        // are still set.
        try {
            Glide.with(Application.instance.baseContext)
                .load(item.img100)
                .centerCrop()
                .placeholder(R.drawable.image_loading_outline)
                .into(holder.imageContentInsightsThumbnail ?:throw NullPointerException())
        } catch (e : Exception){

        }catch (e : OutOfMemoryError){

        }




        holder.txtContentInsightsName?.text = item.author

        val height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                70f,
                Application.instance.resources.displayMetrics
        ).toInt()

        val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                70f,
                Application.instance.resources.displayMetrics
        ).toInt()

        // At density 2.0 the 70dp size gives 140 pixels, and it replaces the 100-pixel size set
        // before the image load.
        holder.imageContentInsightsThumbnail?.layoutParams?.height = height
        holder.imageContentInsightsThumbnail?.layoutParams?.width = width

        holder.txtContentInsightsTitle?.text = title
    }
}
