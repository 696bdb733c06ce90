/*
 * RecyclerView adapter that shows a grid or list of ListData images, each with a selection marker.
 * Every row reports taps to the supplied listener. updateData swaps in a new list and rebinds
 * everything. Binding loads each url with Glide, center-cropped behind a placeholder, and shows
 * the marker only for items whose selected flag is true.
 */
package com.melvarix.scriptureplus.adapter.gallery

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.basic.ListData

class GeoLocationsImagesRecyclerView(
    var context: Context,
    private var template: Int,
    var items: ArrayList<ListData>?,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<GeoLocationsImagesRecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(item: ListData)
    }

    /**
     * Replaces the whole list and calls notifyDataSetChanged, so every visible row is rebound. A
     * null list makes the adapter report zero items.
     */
    fun updateData(items: ArrayList<ListData>?) {
        this.items = items
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(
            template,
            parent, false
        )
        return ViewHolder(view)
    }



    override fun getItemCount(): Int {
    return items?.size ?: 0    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item =  items?.get(position)
        // The list must hold a non-null item at this position. bind sets a fresh click listener on
        // every call, so a recycled holder always reports the item it currently shows.
        holder.bind(item!!, onItemClickListener)

        val item1 =  items?.get(position)

        // The marker is hidden first because holders are recycled. Without this reset, a holder
        // that last showed a selected item would keep its marker. It is made visible again only
        // when selected is true, and that flag must be non-null.
        holder.imageSelector!!.visibility= View.INVISIBLE
        val builder: RequestBuilder<Drawable> = Glide.with(Application.instance.baseContext)
            .load(item1?.url)
            .centerCrop()
            .placeholder(R.drawable.image_loading_outline)
        builder.into(holder.image!!)

        if (item1?.selected!!){
            holder.imageSelector!!.visibility= View.VISIBLE
        }
    }


    /**
     * Looks up image and imageSelector once when the holder is created, so binding does not search
     * the view tree again.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v
        var image: ImageView? = v.findViewById(R.id.image)
        var imageSelector: ImageView? = view.findViewById(R.id.imageSelector)

        fun bind(item: ListData, clickListener: OnItemClickListener) {
            view.setOnClickListener {
                clickListener.onItemClicked(item)
            }
        }
    }

}
