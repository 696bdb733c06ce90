package com.melvarix.scriptureplus.adapter.gallery.insight

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.modal.PdfFullWindow
import com.melvarix.scriptureplus.modal.PhotoFullWindow
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.modal.YoutubeFullWindowTimeMarker
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.notes.PGPinsightPost

/**
 * The context must be an AppCompatActivity, because it is cast for HtmlPrepare.knoWhy; the
 * non-WebView ids must exist in view.
 */
class PGPinsightPostViewPager(val context: Context,
                              val element: PGPinsightPost,
                              val view: ViewGroup,
                              val onClose: () -> Unit) {
    init {
        view.findViewById<TextView>(R.id.ins_author).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.ins_image).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.ins_author).text = element.scripture_quote
        view.findViewById<WebView>(R.id.wv_ins_desc)?.loadDataWithBaseURL(
                "file:///android_res/",
                HtmlPrepare.knoWhy(element.full_html, context as AppCompatActivity),
                "text/html", "utf-8", null);

        //modal jump
        view.findViewById<WebView>(R.id.wv_ins_desc)?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(wb: WebView?, url: String?): Boolean {
                // A null url makes the !! throw, since url?.contains yields null.
                if (url?.contains("app://")!!) { //internal navigation
                    // The map's verses, sverse and reference entries are cast unchecked, so a
                    // missing or mistyped entry throws here.
                    var internalLink = AppRun.prepareInternalHashLinkForModal(url)

                    val verses = internalLink["verses"] as ArrayList<Verse>
                    val sverse = internalLink["sverse"] as Int
                    val reference = internalLink["reference"] as String

                    // No verses means no window opens, and the link is still consumed.
                    if (verses.size > 0) {
                        VerseWindow(
                                context,
                                R.layout.template_modal_search_verse,
                                view,
                                sverse,
                                reference,
                                verses
                        ) {
                            onClose() //close main window
                            AppRun.setPreferenceString("verseReferrer", "popup")
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            context.startActivity(intent)
                        }
                    }
                } else { // all external link
                    // Analytics is logged before the launch attempt, so an event is recorded even
                    // when no app handles the url. Only ActivityNotFoundException is caught.
                    val u = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, u)

                    //firebase
                    FirebaseEvent.externalUrl(u,"pgpcinsights",element.id.toString(),element.title)

                    try {
                        context.startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {}
                }
                // Returning true for every url keeps the WebView on the rendered entry.
                return true
            }
        }

        view.findViewById<TextView>(R.id.ins_title).text = Html.fromHtml(element.title);
        // img_original is used directly as the image URL, with no extraction from markup.
        view.findViewById<ImageView>(R.id.ins_image).setOnClickListener {
            //fullsize image
            val fullSizeImage = PhotoFullWindow(
                    context = context,
                    layoutId = R.layout.template_popup_photo_full,
                    view = view,
                    src = element.img_original
            )

        }

        // actions
        val pdfButton: Button = view.findViewById(R.id.modal_pdf)
        // The ins_actions_buttons row is never changed here, so it keeps whatever visibility it
        // already has. An empty string or the literal "null" means no PDF.
        pdfButton.visibility = View.GONE
        if ((element.pdf_url != "") && (element.pdf_url != "null")) {
            pdfButton.visibility = View.VISIBLE
            pdfButton.setOnClickListener {
                val pdfWindow = PdfFullWindow(
                        context = context,
                        layoutId = R.layout.template_popup_pdf_full,
                        view = view,
                        src = element.pdf_url
                )
            }
        }
        val ytButton: Button = view.findViewById(R.id.modal_video)
        ytButton.visibility = View.GONE
        if ((element.youtube_url != "") && (element.youtube_url != "null")) {
            ytButton.visibility = View.VISIBLE
            ytButton.setOnClickListener {
                // Only the video id derived from youtube_url is passed; the optional arguments are
                // null.
                val videoWindow = YoutubeFullWindowTimeMarker(
                        context,
                        R.layout.template_popup_youtube_full2,
                        view,
                        AppRun.getYoutubeIdFromUrlString(element.youtube_url),
                        null,
                        null
                ) {
                    // nothing to do when the video window closes
                }
            }
        }

        val webButton: Button = view.findViewById(R.id.web)
        webButton.visibility = View.GONE
        // The web button opens element.url unchanged, after the same empty-or-"null" check. Its
        // startActivity call has no catch around it.
        if ((element.url != "") && (element.url != "null")) {
            webButton.visibility = View.VISIBLE
            webButton.setOnClickListener {
                val url = element.url
                val u = Uri.parse(url)
                val intent: Intent = Intent(Intent.ACTION_VIEW, u)
                //firebase
                FirebaseEvent.externalUrl(u,"pgpcinsights",element.id.toString(),element.title)

                context.startActivity(intent)
            }
        }

        //prepare image
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
        // Glide uses the application context and sizes the image to the screen width. Only
        // Exception is caught here, so an OutOfMemoryError would pass through.
        try {
            Glide.with(Application.instance.baseContext)
                    .load(element.img_original)
                    .centerInside()
                    .placeholder(R.drawable.image_loading)
                    .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                    .into(view.findViewById<ImageView>(R.id.ins_image))
        } catch (ex: Exception) {}
    }
}
