/*
 * Binds a KnoWhy note into the insights views of a bottom-content row when constructed: a
 * truncated title, a "KnoWhy #" label with the item's number, and a thumbnail whose URL is pulled
 * out of the img100 text.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import android.util.TypedValue

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.KnoWhy

class KnoWhyElement(val holder: BottomContentRecyclerView.ViewHolder, val item: KnoWhy) {

    init {

        var truncatedTitle = ""
        if(item.title.length > 40) {
            truncatedTitle = item.title.substring(0,40) + "..."
        } else truncatedTitle = item.title
        val imagePath = item.img100
        val pattern = "(http|https|www)\\/?\\S+\"".toRegex()
        val matchResult = pattern.find(imagePath)
        if(matchResult != null) {
            holder.imageContentInsightsThumbnail?.layoutParams?.height = 100
            holder.imageContentInsightsThumbnail?.layoutParams?.width = 100
            try {
                Glide.with(Application.instance.baseContext)
                        .load(matchResult!!.value.removeSuffix("\""))
                        .centerCrop().placeholder(R.drawable.image_loading_outline).into(holder.imageContentInsightsThumbnail!!)
            } catch (e: Exception) {

            } catch (e: OutOfMemoryError) {

            }
        }
        holder.txtContentInsightsName?.text = "KnoWhy #${item.number}"
        // Sets 70dp for every item, after the 100 px set above when a URL matched.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70F, Application.instance.resources.displayMetrics).toInt()
        val py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70F, Application.instance.resources.displayMetrics).toInt()
        holder.imageContentInsightsThumbnail?.layoutParams?.height = px
        holder.imageContentInsightsThumbnail?.layoutParams?.width = py
        holder.txtContentInsightsTitle?.text = truncatedTitle
    }



}
