/*
 * Adapts a list of reading plans into rows showing the title, creator name, a localized plan type,
 * the global rating, the completion state and a thumbnail. getView inflates the plan template only
 * when no row is recycled, keeps the child views in a ViewHolder stored in the tag, and fills them
 * from getItem. Completion shows either a finished marker or a progress bar, and Glide loads the
 * thumbnail asynchronously at screen width. updateList replaces the list that getItem and getCount
 * read.
 */
package com.melvarix.scriptureplus.adapter.list

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.models.reading_plan.Plan

class ListArrayPlans(items: ArrayList<Plan>) : BaseAdapter() {
    private var items: ArrayList<Plan>? = items

    fun updateList(items: ArrayList<Plan>) {
        this.items = items
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        var holder: ViewHolder? = null
        if (view == null) {
            // parent must be non-null here and at the display metrics lookup below, since its
            // context supplies the theme, the inflater and the window service.
            val theme = DisplayTheme(parent!!.context)
            theme.setThemeWithActionBar()
            val inflater = LayoutInflater.from(parent.context)
            view = inflater.inflate(R.layout.template_list_plans, null)
            holder = ViewHolder(view)
            view!!.tag = holder

        } else {
            val tag = view.tag
            holder = if (tag is ViewHolder) {
                tag
            } else {
                null
            }
        }

        val item = getItem(position)
        holder?.title?.text = item.title
        holder?.creator?.text = item.creator?.name

        // Plan type strings map to resources by exact match, so "Topical" gives type_topical; any
        // other value, such as a differently cased type or null, keeps the empty text resource.
        var stringTypeId = R.string.empty_text
        when (item.type) {
            "Chronological" -> stringTypeId = R.string.type_chrono
            "Topical" -> stringTypeId = R.string.type_topical
            "Chronological Flexible" -> stringTypeId = R.string.flexible
        }

        holder?.type?.text = Application.instance.resources.getString(stringTypeId)

        holder?.rating?.rating = item.rating_global.toFloat()

        // SETTINGS Image.
        val displayMetrics = DisplayMetrics()
        (parent!!.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)

        // Both indicators are hidden first so that a recycled row keeps neither one from an
        // earlier plan.
        holder?.imageComplete?.visibility = View.INVISIBLE
        holder?.progressBar?.visibility = View.INVISIBLE

        // Only a value of exactly 100 shows the completion image; any other value, for example 40,
        // shows the progress bar filled to 40 instead.
        if (item.completion == 100) {
            holder?.imageComplete?.visibility = View.VISIBLE
        } else {
            holder?.progressBar?.visibility = View.VISIBLE
            holder?.progressBar?.progress = item.completion
        }

        val urlOfImage = item.getURLOfChartPlanImage("s")
        // Any exception while building or starting the Glide request, including a missing image
        // view reaching !!, is caught, and the row is returned without a new thumbnail.
        try {
            Glide.with(Application.instance.baseContext)
                .load(urlOfImage)
                .centerInside()
                .placeholder(R.drawable.image_loading)
                .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                .into(holder?.image!!)
        } catch (e: Exception) {
        }

        return view
    }

    override fun getItem(position: Int): Plan {
        return (items?.get(position))!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items?.size!!
    }

    private class ViewHolder(vista: View) {
        var title = vista.findViewById<View>(R.id.title) as TextView?
        var creator = vista.findViewById<View>(R.id.creator) as TextView?
        var type = vista.findViewById<View>(R.id.type) as TextView?
        var rating = vista.findViewById<View>(R.id.ratingBar) as RatingBar?
        var image = vista.findViewById<View>(R.id.image_content_image_thumbnail) as ImageView?
        var imageComplete = vista.findViewById<View>(R.id.image_complete) as ImageView?
        var progressBar = vista.findViewById<View>(R.id.progressBar) as ProgressBar?
    }
}
