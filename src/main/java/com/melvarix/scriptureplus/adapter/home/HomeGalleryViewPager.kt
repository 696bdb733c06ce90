/*
 * Builds the pages of a ViewPager from a list of section contents. Each page's layout is chosen by
 * the item's object_type, and the inflated view, the context and the item are handed to the
 * matching Content* class. instantiateItem adds the page to the container and returns the view
 * itself as the page key, so isViewFromObject compares by identity and destroyItem removes that
 * same view.
 */
package com.melvarix.scriptureplus.adapter.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentComments
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentKnoWhys
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentReferences
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentVideos
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

/**
 * Pager adapter of today's assignment on Home: one page per item, for the content types the
 * assignment shows (videos, references, KnoWhys and comments).
 */
class HomeGalleryViewPager(var listData: ArrayList<SectionContents>) : PagerAdapter() {

    /**
     * Read live from listData; after the list changes, notifyDataSetChanged must be called for the
     * pager to see the new count.
     */
    override fun getCount(): Int = listData.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = listData[position]
        val inflater = LayoutInflater.from(container.context)
        val view: ViewGroup
        // Any other object_type gets the plain gallery layout with no binder, so that page shows
        // the layout just as it was inflated.
        when (item.object_type) {
            "scripture_videos" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_videos, container, false) as ViewGroup
                // ContentVideos fills view in its init block, so the instance does not need to be
                // kept.
                ContentVideos(container.context, view, item)
            }
            "scripture_references" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_references, container, false) as ViewGroup
                ContentReferences(container.context, view, item)
            }
            "scripture_knowhys" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_knowhys, container, false) as ViewGroup
                ContentKnoWhys(container.context, view, item)
            }
            "commentary_comments" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_comments, container, false) as ViewGroup
                ContentComments(container.context, view, item)
            }
            else -> view = inflater.inflate(R.layout.template_reading_plan_gallery, container, false) as ViewGroup
        }
        container.addView(view)
        return view
    }
}
