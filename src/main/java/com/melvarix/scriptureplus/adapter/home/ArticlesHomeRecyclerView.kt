/*
 * Adapts a list of articles to a RecyclerView: each row is inflated from the layout id passed in
 * and filled with the article's title, created text and image, and a tap on the whole row hands
 * that article to the listener. A null items list counts as zero rows, so no row is bound.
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
import com.melvarix.scriptureplus.models.home.Article

/**
 * Home shelf of articles. template is inflated for every row; a null list shows as empty.
 */
class ArticlesHomeRecyclerView(private var template: Int, var items: ArrayList<Article>?, private val onItemClickListener: OnItemClickListener) :
        RecyclerView.Adapter<ArticlesHomeRecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(template, parent, false))
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount is 0 while items is null, so a bind only comes after a non-null list has
        // been set.
        val item = items!![position]
        holder.view.setOnClickListener { onItemClickListener.onItemClicked(item) }
        holder.title?.text = item.title
        holder.created?.text = item.created
        Glide.with(Application.instance.baseContext)
            .load(item.image).centerCrop()
            .placeholder(R.drawable.image_loading_outline)
            .into(holder.image!!)
    }

    interface OnItemClickListener {
        fun onItemClicked(item: Article)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v
        /**
         * Each lookup is null when the inflated layout lacks that id; a missing title or created
         * view is skipped, while the image view is dereferenced with !! during the bind.
         */
        var image: ImageView? = v.findViewById(R.id.image)
        var title: TextView? = v.findViewById(R.id.title)
        var created: TextView? = v.findViewById(R.id.created)
    }
}
