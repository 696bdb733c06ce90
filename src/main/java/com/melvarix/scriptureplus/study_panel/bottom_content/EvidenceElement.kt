/*
 * Fills the insights card of a bottom-content ViewHolder for an Evidence note: a truncated title,
 * an "Evidence #number" label and, when img100 is set, a thumbnail fetched by Glide. The thumbnail
 * is first set to 100 by 100, and the RequestListener resizes it to 70 dp once Glide reports the
 * image ready, so the final size appears only after a successful load.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import android.graphics.drawable.Drawable
import android.util.TypedValue
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.Evidence
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

public class EvidenceElement(val holder: BottomContentRecyclerView.ViewHolder, val item: Evidence)
{
    init
    {
        // Same 40-character cut as the other cards: longer titles keep 40 characters plus "...".
        val titleTrunked = if (item.title.length > 40)
            item.title.substring(0,40) + "..."
        else
            item.title

        // With img100 null, the thumbnail view is neither sized nor loaded.
        if (item.img100 != null)
        {
            // These are raw pixels, not dp, unlike the 70 dp applied on success.
            holder.imageContentInsightsThumbnail?.layoutParams?.height = 100
            holder.imageContentInsightsThumbnail?.layoutParams?.width = 100
            // The !! on the thumbnail throws NullPointerException when the view is absent. That
            // error and any failure in setting up the load land in the catches below.
            try
            {
                Glide.with(Application.instance.baseContext)
                    .load(item.img100)
                    .centerCrop()
                    .placeholder(R.drawable.image_loading_outline)
                    .listener(object: RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide handle the failure on the target itself.
                            return false
                        }

                        // Enlarge the thumbnail once the image has loaded
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // 70 dp in pixels, for example 210 px at density 3.0. Returning false
                            // afterwards still lets Glide set the drawable into the view.
                            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, Application.instance.resources.displayMetrics).toInt()
                            val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, Application.instance.resources.displayMetrics).toInt()
                            holder.imageContentInsightsThumbnail?.layoutParams?.height = height
                            holder.imageContentInsightsThumbnail?.layoutParams?.width = width
                            return false
                        }

                    })
                    .into(holder.imageContentInsightsThumbnail!!)

            }
            catch (ex: Exception)
            {
            }
            catch (ex: OutOfMemoryError)
            {
            }
        }

        holder.txtContentInsightsName?.text = "Evidence #${item.number}"
        holder.txtContentInsightsTitle?.text = titleTrunked
    }
}
