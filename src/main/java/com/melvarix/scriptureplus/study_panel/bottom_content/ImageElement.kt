/*
 * Fills the image card of a bottom-content ViewHolder for a MediaImage: the title cut to 40
 * characters plus "...", the author, and a thumbnail that Glide loads from item.getURL("s") with
 * centre cropping and a loading placeholder.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

public class ImageElement(val holder: BottomContentRecyclerView.ViewHolder, val item: MediaImage)
{
    init
    {
        val titleTrunked = if (item.title.length > 40)
            item.title.substring(0,40) + "..."
        else
            item.title

        holder.txtContentImageTitle?.text = titleTrunked
        holder.txtContentImageAuthor?.text = item.author
        // An empty thumbnail_url skips sizing and loading, and clears the image view.
        if (item.thumbnail_url != "")
        {
            // The view is fixed at 350 by 350 raw pixels before loading, not converted from dp.
            holder.imageContentImageThumbnail?.layoutParams?.height = 350
            holder.imageContentImageThumbnail?.layoutParams?.width = 350
            // A missing thumbnail view makes the !! throw, and the catch below absorbs that along
            // with any other Exception or OutOfMemoryError.
            try
            {
                Glide.with(Application.instance.baseContext)
                    .load(item.getURL("s"))
                    .centerCrop()
                    .placeholder(R.drawable.image_loading_outline)
                    .into(holder.imageContentImageThumbnail!!)
            }
            catch (ex: Exception)
            {
            }
            catch (ex: OutOfMemoryError)
            {
            }
        }
        else
        {
            holder.imageContentImageThumbnail?.setImageDrawable(null)
        }
    }
}
