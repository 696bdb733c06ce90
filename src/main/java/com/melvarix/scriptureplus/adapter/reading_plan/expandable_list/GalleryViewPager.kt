/*
 * Supplies one ViewPager page per SectionContents item, choosing a layout and a content class by
 * the item's object_type. instantiateItem inflates the page, hands it with the item to the
 * matching Content class, adds it to the container and returns the view itself as the page key.
 * isViewFromObject matches keys by identity, and destroyItem removes that same view. All methods
 * read mListData, which init points at the constructor's list, so the page count is that list's
 * size.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.expandable_list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentBio
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentComments
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentEvidences
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentKnoWhys
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentMediaImages
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentPgpInsight
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentQuotes
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentReferences
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentSnippets
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentSpeakers
import com.melvarix.scriptureplus.adapter.reading_plan.content.ContentVideos
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

class GalleryViewPager(var listData: ArrayList<SectionContents>) : PagerAdapter() {

    /**
     * Holds the page most recently inflated by instantiateItem; each call overwrites it before
     * adding and returning it, so its value only matters within that call.
     */
    private var view: ViewGroup? = null
    /**
     * Set once in init from the non-null constructor argument, so the !! in getCount does not
     * throw.
     */
    private var mListData: List<SectionContents>? = null

    init {
        this.mListData = listData
    }

    override fun getCount(): Int {
        return mListData?.size!!
    }

    /**
     * instantiateItem returns the page view as its key, so a view belongs to a key only when both
     * are the same object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    /**
     * The key is the view added by instantiateItem, so it is cast back and detached from the
     * container.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * Builds the page at position. For example, an item whose object_type is "scripture_charts"
     * gets the media image layout and ContentMediaImages, the same pair used for
     * "scripture_images".
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)

        val item = mListData?.get(position)

        // A null item, or an object_type not listed here, falls through to else.
        when (item?.object_type) {
            "pgpcinsights_posts" -> {
                // Inflated with attachToRoot false; container.addView below attaches it once,
                // after the Content class has received it.
                view = inflater.inflate(R.layout.template_reading_plan_gallery_pgpcinsights, container, false) as ViewGroup

                ContentPgpInsight(container.context, view!!, item)
            }

            "scripture_quotes" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_quotes, container, false) as ViewGroup

                ContentQuotes(container.context, view!!, item)
            }

            "scripture_qas" -> {
                // Question-and-answer items reuse the quotes layout and ContentQuotes.
                view = inflater.inflate(R.layout.template_reading_plan_gallery_quotes, container, false) as ViewGroup

                ContentQuotes(container.context, view!!, item)
            }

            "scripture_images" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_media_image, container, false) as ViewGroup

                ContentMediaImages(container.context, view!!, item)
            }

            "scripture_charts" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_media_image, container, false) as ViewGroup

                ContentMediaImages(container.context, view!!, item)
            }

            "scripture_references" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_references, container, false) as ViewGroup

                ContentReferences(container.context, view!!, item)
            }

            "scripture_knowhys" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_knowhys, container, false) as ViewGroup

                ContentKnoWhys(container.context, view!!, item)
            }

            "scripture_bios" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_bio, container, false) as ViewGroup

                ContentBio(container.context, view!!, item)
            }

            "commentary_comments" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_comments, container, false) as ViewGroup

                ContentComments(container.context, view!!, item)
            }

            "scripture_speakers" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_speakers, container, false) as ViewGroup

                ContentSpeakers(container.context, view!!, item)
            }

            "evc_evidences" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_evidences, container, false) as ViewGroup

                ContentEvidences(container.context, view!!, item)
            }

            "scripture_videos" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_videos, container, false) as ViewGroup

                ContentVideos(container.context, view!!, item)
            }

            "scripture_snippets" -> {
                view = inflater.inflate(R.layout.template_reading_plan_gallery_snippets, container, false) as ViewGroup

                ContentSnippets(container.context, view!!, item)
            }

            else -> {
                // Unlisted types get the generic gallery layout and no Content class.
                view = inflater.inflate(R.layout.template_reading_plan_gallery, container, false) as ViewGroup
            }
        }

        // Add view
        container.addView(view)

        // The returned view is the key later passed to isViewFromObject and destroyItem.
        return view!!
    }
}
