/*
 * Inflates the layout into a full-screen animated PopupWindow, starts loading src into its WebView
 * and shows the popup centred over the given view's window, all within the constructor.
 * mPopupWindow is exposed so that a caller can dismiss it.
 */
package com.melvarix.scriptureplus.modal

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupWindow
import android.widget.TextView

import com.melvarix.scriptureplus.R

/**
 * Builds and shows a full-screen popup that loads the PDF at src in a WebView as soon as it is
 * constructed.
 */
class PdfFullWindow(context: Context, layoutId: Int, view: View, src: String) {

    val mPopupWindow: PopupWindow

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(layoutId, null)
        mPopupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mPopupWindow.animationStyle = R.style.popup_window_animation

        val webView = contentView.findViewById<WebView>(R.id.pdf)
        webView.settings.javaScriptEnabled = true
        // With a WebViewClient set, pages and links load inside this WebView rather than being
        // passed to another app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(src)

        contentView.findViewById<TextView>(R.id.close).setOnClickListener {
            // Loading a blank page first stops the document before the popup goes away.
            webView.loadUrl("about:blank")
            mPopupWindow.dismiss()
        }
        try {
            mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
        } catch (_: Exception) {}
    }
}
