/*
 * Fills a full-screen animated PopupWindow with a ViewPager over items, opens it at the page of
 * item, reports page changes through refresh and shows it centred over the given view's window,
 * all from the constructor.
 */
package com.melvarix.scriptureplus.modal

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.models.basic.ListData

/**
 * Full-screen popup paging through items, opened at item. Each page the user moves to is handed
 * to refresh, so the calling screen shows the same image.
 */
class PhotoFullWindowGallery(context: Context, layoutId: Int, view: View, item: ListData, items: ArrayList<ListData>, useAlternativeUrl: Boolean, refresh: (ListData) -> Unit) {

    val mPopupWindow: PopupWindow

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(layoutId, null)
        mPopupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mPopupWindow.animationStyle = R.style.popup_window_animation

        val pager = contentView.findViewById<ViewPager>(R.id.pager)
        pager.adapter = PhotoFullWindowGalleryViewPager(context, items, useAlternativeUrl)
        // indexOf gives -1 when item is not in items, which opens page 0; an item that is third in
        // the list opens page 2.
        pager.currentItem = maxOf(items.indexOf(item), 0)
        // The listener is added after currentItem is set, so the opening page is not passed to
        // refresh.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                refresh(items[position])
            }
        })

        contentView.findViewById<TextView>(R.id.photoView_close).setOnClickListener {
            mPopupWindow.dismiss()
        }
        // An exception from showAtLocation is swallowed, which leaves the popup built but not
        // shown.
        try {
            mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
        } catch (_: Exception) {}
    }
}
