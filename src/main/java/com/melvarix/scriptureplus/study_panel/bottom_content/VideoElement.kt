package com.melvarix.scriptureplus.study_panel.bottom_content

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.VideoObj
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

class VideoElement(
    val holder: BottomContentRecyclerView.ViewHolder,
    val item: VideoObj
) {
    init {
        val title = if (item.title.length > 40) "${item.title.substring(0, 40)}..." else item.title
        holder.txtContentVideoTitle?.text = title
        // Only the literal text "null" is skipped. In that case the author view is cleared.
        if(item.author!="null")
            holder.txtContentVideoAuthor?.text = item.author
        else
            holder.txtContentVideoAuthor?.text = ""

        // With an empty URL, no image is loaded and the thumbnail view is cleared.
        if(item.thumbnail_url!="") {
            try {
                Glide.with(Application.instance.baseContext)
                    .load(item.thumbnail_url)
                    .placeholder(R.drawable.image_loading_outline)
                    .into(holder.imageContentVideoThumbnail!!)
            } catch (exc: Exception) {
            } catch (exc: OutOfMemoryError) {
            }
        } else {
            holder.imageContentVideoThumbnail?.let {
                Glide.with(Application.instance.baseContext).clear(it)
                it.setImageDrawable(null)
            }
        }
    }
}
