/*
 * Binds a list of reading plans to recycled list rows, caching each row's child views in a
 * ViewHolder kept in the view's tag so later calls skip the lookups. For each position, getView
 * fills the title, creator name, a localized type label and the global rating, then shows either a
 * completed icon or a progress bar. It loads the plan image with Picasso from the local cache
 * only, and retries with a normal load if that fails. updateList swaps the backing list but does
 * not itself trigger a redraw.
 */
package com.melvarix.scriptureplus.adapter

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

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

class ListArrayPlans (var context: Context, private var items: ArrayList<Plan>) : BaseAdapter() {

    override fun getView(position: Int, vistaReciclada: View?, parent: ViewGroup?): View {

        var vista = vistaReciclada
        val holder: ViewHolder?

        if (vista == null) {
            // The theme is applied only when a new row is inflated, just before inflation, so
            // recycled rows skip this step.
            DisplayTheme(context).setThemeWithActionBar()
            val inflador = LayoutInflater.from(context)
            vista = inflador.inflate(R.layout.template_list_plans, null)
            holder = ViewHolder(vista)
            vista.tag = holder

        } else {
            holder = vista.tag as? ViewHolder
        }

        val plan = getItem(position)

        holder?.title?.text = plan.title
        holder?.creator?.text = plan.creator?.name
        // Plan types not matched below keep this default label; for example "Topical" maps to
        // R.string.theme, while any other string stays on R.string.edit.
        var type: Int = R.string.edit
        when (plan.type){
            "Chronological" -> type = R.string.text_settings
            "Chronological Flexible" -> type = R.string.fab_transformation_sheet_behavior
            "Topical" -> type = R.string.theme
        }
        holder?.type?.text = Application.instance.resources.getString(type)
        holder?.rating?.rating = plan.rating_global.toFloat()

        // The screen width in pixels becomes the target width of the image resize, and a height of
        // 0 keeps the aspect ratio.
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE)
        (windowManager as WindowManager).defaultDisplay.getMetrics(metrics)

        // Both indicators are hidden first because a recycled row still carries the visibility
        // left by the plan it showed before.
        holder?.imageComplete?.visibility = View.INVISIBLE
        holder?.progressBar?.visibility = View.INVISIBLE
        // Only exactly 100 counts as complete; a completion of 40 shows the progress bar filled to
        // 40 instead.
        if (plan.completion == 100) {
            holder?.imageComplete?.visibility = View.VISIBLE
        }else {
            holder?.progressBar?.visibility = View.VISIBLE
            holder?.progressBar?.progress = plan.completion
        }
        val url = plan.getURLOfPlanImage("s")
        try {
            // Try the offline cache first; on failure load the image normally
            Picasso
                    .get()
                    .load(url)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .resize(metrics.widthPixels,0)
                    .placeholder(R.drawable.image_commentary)
                    .centerInside()
                    .into(holder?.image, object: Callback {
                        override fun onSuccess() {
                        }
                        // A cache miss lands here, and the image is then fetched with the default
                        // network policy and no placeholder.
                        override fun onError(e: Exception) {
                            Picasso
                                    .get()
                                    .load(url)
                                    .resize(metrics.widthPixels,0)
                                    .centerInside()
                                    .into(holder?.image, object: Callback {
                                        override fun onSuccess() {
                                        }
                                        // Errors on the second attempt are ignored, so the row
                                        // keeps whatever the image view already showed.
                                        override fun onError(e: Exception) {
                                        }
                                    })
                        }
                    })
        }catch (e : Exception){
        }
        return vista
    }

    override fun getItem(position: Int): Plan {
        // Positions come from the list view within 0 until getCount(), so the lookup is a plain
        // index into the current list.
        return items?.get(position) ?: throw NullPointerException()
    }

    override fun getCount(): Int {
        return items?.size ?: throw NullPointerException()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each child is nullable, so a layout without one of these ids leaves the field null and its
     * updates are skipped.
     */
    private class ViewHolder(vista: View) {
        var title : TextView? = vista.findViewById(R.id.textinput_error)
        var creator : TextView? = vista.findViewById(R.id.custom)
        var type : TextView? = vista.findViewById(R.id.txt_value2_fin)
        var rating : RatingBar? = vista.findViewById(R.id.projectedEndDateValue)
        var image : ImageView? = vista.findViewById(R.id.image_content_historical_thumbnail)
        var imageComplete : ImageView? = vista.findViewById(R.id.image_card)
        var progressBar : ProgressBar? = vista.findViewById(R.id.profile_no_user_title)
    }

    fun updateList(items: ArrayList<Plan>) {
        // Only the reference changes; the caller has to notify the list view for rows to redraw.
        this.items = items
    }
}
