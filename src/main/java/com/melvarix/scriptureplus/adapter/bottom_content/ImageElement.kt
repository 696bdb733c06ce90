/*
 * Binds a MediaImage note into the image views of a bottom-content row when constructed: a
 * truncated title, the author, and a thumbnail that Glide loads when the item has a thumbnail URL.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.MediaImage

class ImageElement (val holder: BottomContentRecyclerView.ViewHolder, val item: MediaImage) {

    init {
        var truncatedTitle = ""
        // Titles over 40 characters become their first 40 characters plus "...".
        if(item.title.length > 40) {
            truncatedTitle = item.title.substring(0,40) + "..."
        } else truncatedTitle = item.title
        holder.txtContentImageTitle?.text = truncatedTitle
        holder.txtContentImageAuthor?.text = item.author
        // With no thumbnail URL, the image view is cleared but keeps the size left by whichever
        // item last used this holder.
        if(item.thumbnail_url != "") {
            // These sizes are raw pixels, 350 by 350, and are not scaled for density.
            holder.imageContentImageThumbnail?.layoutParams?.height = 350
            holder.imageContentImageThumbnail?.layoutParams?.width = 350
            try {
                // Glide shows the placeholder until the load finishes and then center-crops the
                // image into the view. A null view makes the !! throw, and the catch absorbs that
                // along with any other Exception or OutOfMemoryError.
                Glide.with(Application.instance.baseContext)
                        .load(item.getURL("s"))
                        .centerCrop().placeholder(R.drawable.image_loading_outline).into(holder.imageContentImageThumbnail!!)
            } catch (e: Exception) {

            } catch (e: OutOfMemoryError) {

            }
        } else {
            holder.imageContentImageThumbnail?.setImageDrawable(null)
        }
    }

}
