/*
 * Inflates the layout into a full-screen animated PopupWindow, starts Glide loading src into its
 * ImageView, wires the close text to dismiss it and shows the popup centred, all from the
 * constructor.
 */
package com.melvarix.scriptureplus.modal

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application

/**
 * Builds and shows a full-screen popup with the image at src as soon as it is constructed.
 */
class PhotoFullWindow(context: Context, layoutId: Int, view: View, src: String) {

    val mPopupWindow: PopupWindow

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(layoutId, null)
        mPopupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mPopupWindow.animationStyle = R.style.popup_window_animation

        try {
            // Glide gets the application's base context, so the load is not tied to the calling
            // activity's lifecycle. centerInside scales the image to fit without cropping, and the
            // placeholder shows while it loads. An exception here leaves the popup without an
            // image, but it is still wired and shown.
            Glide.with(Application.instance.baseContext)
                .load(src)
                .centerInside()
                .placeholder(R.drawable.image_loading_outline)
                .into(contentView.findViewById<ImageView>(R.id.photoView_image))
        } catch (e: Exception) {}

        contentView.findViewById<TextView>(R.id.photoView_close).setOnClickListener {
            mPopupWindow.dismiss()
        }
        // The view only lends its window token.
        try {
            mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
        } catch (_: Exception) {}
    }
}
