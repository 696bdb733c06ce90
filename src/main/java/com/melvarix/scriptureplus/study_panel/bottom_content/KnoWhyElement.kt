/*
 * Fills the insights card of a bottom-content ViewHolder for a KnoWhy note: a title cut to 40
 * characters, a "KnoWhy #number" label, and a thumbnail whose address is pulled out of the img100
 * text by a regex. Glide loads that address, and the RequestListener sizes the thumbnail to 70 dp
 * only after the image is ready. When nothing matches, no load starts and the thumbnail is left
 * untouched.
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
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

public class KnoWhyElement(val holder: BottomContentRecyclerView.ViewHolder, val item: KnoWhy)
{
    init
    {
        val titleTrunked = if (item.title.length > 40)
            item.title.substring(0,40) + "..."
        else
            item.title

        // The first URL-like match in img100 is loaded as the thumbnail
        val regex = Regex("(http|https|www)\\/?\\S+\"")
        // The match starts at http, https or www and runs over non-whitespace up to the last
        // double quote before whitespace or the end. For an attribute like src="https…/a.jpg"
        // followed by a space, the match is the address plus its closing quote, which removeSuffix
        // drops before loading.
        val urlResult = regex.find(item.img100)
        if (urlResult != null)
        {
            // Unlike the evidence card, no fixed size is set before loading. A null thumbnail view
            // makes the !! throw into the catches below.
            try
            {
                Glide.with(Application.instance.baseContext)
                    .load(urlResult.value.removeSuffix("\""))
                    .centerCrop()
                    .placeholder(R.drawable.image_loading_outline)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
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
                            // 70 dp is converted with the display density, for example 140 px at
                            // density 2.0. Returning false still lets Glide place the drawable in
                            // the view.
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

        holder.txtContentInsightsName?.text = "KnoWhy #${item.number}"
        holder.txtContentInsightsTitle?.text = titleTrunked
    }
}
