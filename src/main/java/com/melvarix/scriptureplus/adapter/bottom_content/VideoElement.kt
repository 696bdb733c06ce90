/*
 * Binds a video note into the row's video views during construction. The title is cut to 40
 * characters plus "...", the author is shown conditionally, and Glide loads a thumbnail only for a
 * non-empty URL.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.VideoObj

class VideoElement(val holder: BottomContentRecyclerView.ViewHolder, val item: VideoObj) {
    init {
        var title = ""
        if (item.title.length > 40) {
            title = item.title.substring(0, 40) + "..."
        } else {
            title = item.title
        }

        holder.txtContentVideoTitle?.text = title

        // This compares against the four-letter text "null", not a null reference, and a match
        // leaves the author view unchanged.
        if (item.author != "null") {
            holder.txtContentVideoAuthor?.text = item.author
        }

        if (item.thumbnail_url != "") {
            try {
                Glide.with(Application.instance.baseContext)
                        .load(item.thumbnail_url)
                        .placeholder(R.drawable.image_loading_outline)
                        .into(holder.imageContentVideoThumbnail ?:throw NullPointerException())
            } catch (e : Exception){

            }catch (e : OutOfMemoryError){

            }
        }
     }
}
