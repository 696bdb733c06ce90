/*
 * Supplies the pages of a swipeable full-screen photo gallery, one page per ListData entry. For
 * each position it inflates a page layout and picks the alternative or the main URL, depending on
 * the flag fixed at construction. Glide then loads that image into the page's ImageView, sized to
 * the screen width. The page view itself is the pager's key object, so adding, removing and
 * matching pages all work on the same view.
 */
package com.melvarix.scriptureplus.modal

import android.annotation.SuppressLint
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.basic.ListData

class PhotoFullWindowGalleryViewPager(var context: Context, var items: ArrayList<ListData>?, private val useAlternativeUrl: Boolean): PagerAdapter()  {

    /**
     * Items must be non-null by the time the pager asks for the count, or the !! throws.
     */
    override fun getCount(): Int {
        return items!!.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    @SuppressLint("CheckResult")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(context).inflate(R.layout.template_popup_photo_full_gallery_view_pager, container, false)
        val layout = itemView as ViewGroup
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The screen metrics are read so that the image request below can ask for the display's
        // width in pixels.
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        try {
            var url: String? = null
            if (useAlternativeUrl) {
                url = items?.get(position)?.urlAlternative
            }
            else {
                url = items?.get(position)?.url
            }
            // Any exception while building or starting the load is caught and ignored, which
            // leaves the page showing an empty image view instead of breaking the pager.
            Glide.with(Application.instance.baseContext)
                .load(url)
                .centerInside()
                .placeholder(R.drawable.image_loading_outline)
                .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                .into(layout.findViewById<ImageView>(R.id.photoView_image))
        }
        catch (e: Exception) {}

        // The page must be attached to the container here and returned as the key, because
        // destroyItem removes this same view and isViewFromObject compares by identity.
        container.addView(layout)
        return layout
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }


}
