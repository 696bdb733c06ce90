/*
 * Shows VideoObj entries in a RecyclerView, inflating the layout resource passed as template for
 * every row. updateData swaps the list and redraws every row. Each bind fills the title, duration
 * and a creation line, loads the thumbnail with Glide, and sends a tap on the row to the
 * OnItemClickListener with that row's item.
 */
package com.melvarix.scriptureplus.adapter.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.notes.VideoObj

class VideoHomeRecyclerView(private var template: Int, var items: ArrayList<VideoObj>?, private val onItemClickListener: OnItemClickListener) :
        RecyclerView.Adapter<VideoHomeRecyclerView.ViewHolder>() {
    fun updateData(items: ArrayList<VideoObj>?) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(template, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView only binds positions below getItemCount, which is zero for a null list, so
        // items is non-null here.
        val item = items!![position]
        holder.bind(item, onItemClickListener)

        val dataPos = items?.get(position)
        // The template must contain R.id.image, since the holder's image is forced non-null here.
        Glide.with(Application.instance.baseContext)
            .load(dataPos?.thumbnail_url).centerCrop()
            .placeholder(R.drawable.image_loading_outline)
            .into(holder.image!!)

        holder.txtVideoTitle?.text = dataPos?.title
        holder.txtVideoDuration?.text = dataPos?.duration

        // Any value other than an empty string, null included, is shown as the creation line; only
        // an empty channel name falls back to created.
        if(dataPos?.channel_name != "") {
            holder.txtVideoCreation?.text = dataPos?.channel_name
        }
        else {
            holder.txtVideoCreation?.text = dataPos?.created
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(item: VideoObj)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v
        var image: ImageView? = v.findViewById(R.id.image)
        var txtVideoTitle : TextView? = view.findViewById(R.id.txtVideoTitle)
        var txtVideoCreation : TextView? = view.findViewById(R.id.txtVideoCreation)
        var txtVideoDuration : TextView? = view.findViewById(R.id.txtVideoDuration)

        /**
         * Called on every bind, so a recycled row's listener always reports the item now shown in
         * it.
         */
        fun bind(item: VideoObj, clickListener: OnItemClickListener) {
            view.setOnClickListener {
                clickListener.onItemClicked(item)
            }
        }
    }
}
