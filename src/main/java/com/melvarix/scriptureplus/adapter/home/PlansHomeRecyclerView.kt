/*
 * Adapts the user's reading plans to a RecyclerView of cards. Each card is inflated from the given
 * layout id and gets the plan's title, the shared subtitle text, a progress bar set from the
 * plan's completion, and a chart image; a tap passes the plan to the listener. Rows are inflated
 * with the context given to the constructor, not the parent's.
 */
package com.melvarix.scriptureplus.adapter.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.reading_plan.Plan

/**
 * Home carousel of the user's plans. template is inflated for every card; subtitle is shown under
 * each plan's title.
 */
class PlansHomeRecyclerView(private val context: Context, private var template: Int, var items: ArrayList<Plan>, private val subtitle: String, private val onItemClickListener: OnItemClickListener) :
        RecyclerView.Adapter<PlansHomeRecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(template, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.view.setOnClickListener { onItemClickListener.onItemClicked(item) }
        holder.title?.text = item.title
        holder.subtitle?.text = subtitle
        // completion is set unchanged and read against the bar's max from the layout; for example,
        // 40 against a max of 100 fills 40%.
        holder.progressBar?.progress = item.completion
        // Any exception while building the URL or starting the load is dropped, so the card still
        // shows its text and progress.
        try {
            Glide.with(Application.instance.baseContext)
                .load(item.getURLOfChartPlanImage("s")).centerCrop()
                .placeholder(R.drawable.image_loading)
                .into(holder.image!!)
        } catch (e: Exception) {}
    }

    interface OnItemClickListener {
        fun onItemClicked(item: Plan)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v
        var image: ImageView? = v.findViewById(R.id.image)
        var title: TextView? = v.findViewById(R.id.title)
        var subtitle: TextView? = v.findViewById(R.id.subtitle)
        var progressBar: ProgressBar? = v.findViewById(R.id.progressBar)
    }
}
