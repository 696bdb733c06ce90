/*
 * Fills an already inflated insight page with one evidence item: a summary line, a tappable image,
 * an HTML body in a WebView and a numbered title. All work runs in init, so constructing the
 * object after the page view exists is the only call. Body links follow one path: in-app links
 * open a verse popup whose callback calls onClose before sending the link as an intent. Other
 * links are logged under the evidence category and sent to an external app. The action and PDF
 * buttons are hidden, and the image loads through Glide, sized to the screen width.
 */
package com.melvarix.scriptureplus.adapter.gallery.insight

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.FileUriExposedException
import android.text.Html
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.modal.PhotoFullWindow
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.notes.Evidence

/**
 * The context must be an AppCompatActivity because it is cast to one for HtmlPrepare below.
 */
class EvidenceViewPager(val context: Context, val element: Evidence, val view: ViewGroup, val onClose: () -> Unit) {

    init {

        view.findViewById<TextView>(R.id.ins_author).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.ins_image).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.ins_author).text = element.summary

        val myWebView: WebView? = view.findViewById<View>(R.id.wv_ins_desc) as WebView?
        myWebView?.loadDataWithBaseURL(
            "file:///android_res/",
            HtmlPrepare.evidence(element.full_html, context as AppCompatActivity),
            "text/html",
            "utf-8",
            null
        )
        myWebView?.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(wb: WebView?, url: String?): Boolean {
                // "app://" links point to verses inside the app and open in a verse popup
                if (url?.contains("app://")!!) {
                    // The verses, sverse and reference entries are read with unchecked casts. A
                    // link that yields no verses opens nothing but is still consumed.
                    val data = AppRun.prepareInternalHashLinkForModal(url)
                    val versesReference = data["verses"] as ArrayList<Verse>
                    val sverse = data["sverse"] as Int
                    val reference = data["reference"] as String
                    if (versesReference.size > 0) {
                        VerseWindow(
                            context, R.layout.template_modal_search_verse,
                            view, sverse, reference, versesReference
                        ) {
                            onClose()
                            AppRun.setPreferenceString("verseReferrer", "popup")
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            context.startActivity(intent)
                        }
                    }
                } else if (android.os.Build.VERSION.SDK_INT >= 24) {
                    // Only API 24 and up can catch FileUriExposedException, hence the version
                    // split. In both branches the link is logged with the evidence id and title
                    // first, and a failed start ends the tap there.
                    try {
                        val urlToOpen = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, urlToOpen)
                        FirebaseEvent.externalUrl(urlToOpen, "evidence", element.id.toString(), element.title)
                        context.startActivity(intent)
                    } catch (e: FileUriExposedException) {
                    } catch (e: ActivityNotFoundException) {
                    } catch (e: Exception) {
                    }
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        val uri = Uri.parse(url)
                        intent.data = uri
                        FirebaseEvent.externalUrl(uri, "evidence", element.id.toString(), element.title)
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    } catch (e: Exception) {
                    }
                }
                // Consumed for every URL, so the WebView never navigates away from the evidence
                // body.
                return true
            }
        })


        // Title and number are joined before HTML parsing, so title Flood with number 4 renders as
        // Flood #4, with any markup in the title applied.
        view.findViewById<TextView>(R.id.ins_title).text = Html.fromHtml(element.title + " #" + element.number)

        // Passes the same element.img used for the inline image, along with this page view, to the
        // full-size photo popup.
        view.findViewById<ImageView>(R.id.ins_image).setOnClickListener {
            PhotoFullWindow(
                context,
                R.layout.template_popup_photo_full,
                view,
                element.img
            )
        }

        view.findViewById<LinearLayout>(R.id.ins_actions_buttons).visibility = View.GONE
        view.findViewById<Button>(R.id.modal_pdf).visibility = View.GONE

        // The screen width in pixels becomes Glide's target width while the height stays
        // SIZE_ORIGINAL, so the request is bounded only across.
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Loading uses the application's base context rather than the page context. Both
        // exceptions and OutOfMemoryError are caught, so a failed or oversized load does not stop
        // the rest of setup.
        try {
            Glide.with(Application.instance.baseContext)
                .load(element.img)
                .centerInside()
                .placeholder(R.drawable.image_loading)
                .apply(RequestOptions().override(displayMetrics.widthPixels, Target.SIZE_ORIGINAL))
                .into(view.findViewById<ImageView>(R.id.ins_image))
        } catch (e: Exception) {

        } catch (e: OutOfMemoryError) {

        }
    }

}
