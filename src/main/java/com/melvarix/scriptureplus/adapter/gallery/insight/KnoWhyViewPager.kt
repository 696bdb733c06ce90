package com.melvarix.scriptureplus.adapter.gallery.insight

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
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
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.service.OptionsService

/**
 * The context must be an AppCompatActivity, because it is cast to one for HtmlPrepare.knoWhy. The
 * view must contain every id looked up below: the WebView lookups are null-safe, but the others
 * are not.
 */
class KnoWhyViewPager(val context: Context,
                      val element: KnoWhy,
                      val view: ViewGroup,
                      val onClose: () -> Unit) {
    init {
        // extract the image url from the img_original markup
        val imgSrcRegex = Regex("(http|https|www)\\/?\\S+\"")
        val img_original = imgSrcRegex.find(element.img_original)!!

        view.findViewById<TextView>(R.id.ins_author).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.ins_image).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.ins_author).text = element.scripture_quote
        view.findViewById<WebView>(R.id.wv_ins_desc)?.loadDataWithBaseURL(
                "file:///android_res/",
                HtmlPrepare.knoWhy(element.full_html, context as AppCompatActivity),
                "text/html", "utf-8", null);

        //modal jump
        view.findViewById<WebView>(R.id.wv_ins_desc)?.webViewClient = object : WebViewClient() {
            // A null url makes url?.contains yield null, so the !! throws instead of treating the
            // link as external.
            override fun shouldOverrideUrlLoading(wb: WebView?, url: String?): Boolean {
                if (url?.contains("app://")!!) { //internal navigation
                    // The returned map's verses, sverse and reference entries are cast unchecked,
                    // so a missing or differently typed entry throws here.
                    var internalLink = AppRun.prepareInternalHashLinkForModal(url)

                    val verses = internalLink["verses"] as ArrayList<Verse>
                    val sverse = internalLink["sverse"] as Int
                    val reference = internalLink["reference"] as String

                    // With an empty verse list no window opens, but the link is still consumed, so
                    // the tap has no visible effect.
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
                } else { // external navigation
                    // Both branches parse, log and launch the same way. The API 24 branch also
                    // names FileUriExposedException, a class that exists only from that level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            // Any exception from parsing, logging or starting the activity is
                            // dropped, so a link with no handler leaves the page as it was.
                            try {
                                val u = Uri.parse(url)
                                val intent = Intent(Intent.ACTION_VIEW, u)

                                //firebase
                                FirebaseEvent.externalUrl(u,"knowhy",element.id.toString(),element.title)

                                context.startActivity(intent)
                            } catch (e: Exception) {
                            }
                        } catch (e: FileUriExposedException) {
                        } catch (e: ActivityNotFoundException) {
                        }
                    } else {
                        try {
                            try {
                                val u = Uri.parse(url)
                                val intent = Intent(Intent.ACTION_VIEW, u)

                                //firebase
                                FirebaseEvent.externalUrl(u,"knowhy",element.id.toString(),element.title)

                                context.startActivity(intent)
                            } catch (e: Exception) {
                            }
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }
                // Returning true for every url means the WebView never navigates away from the
                // rendered entry by itself.
                return true
            }
        }

        // The title is parsed as HTML after the number is appended; for example, title "Why?" and
        // number 12 show as "Why? #12".
        view.findViewById<TextView>(R.id.ins_title).text = Html.fromHtml(element.title + " #" + element.number);
        // dropLast(1) removes the closing quote that the regex match includes.
        view.findViewById<ImageView>(R.id.ins_image).setOnClickListener {
            //fullsize image
            val fullSizeImage = PhotoFullWindow(
                    context = context,
                    layoutId = R.layout.template_popup_photo_full,
                    view = view,
                    src = img_original.value.dropLast(1)
            )
        }

        // actions
        val actions_buttons = view.findViewById<LinearLayout>(R.id.ins_actions_buttons)
        // The row starts hidden, and each block below shows it again when its own button becomes
        // visible, so it stays gone only when no action applies.
        actions_buttons.visibility = View.GONE
        val pdfButton: Button = view.findViewById(R.id.modal_pdf)
        pdfButton.visibility = View.GONE
        // Both an empty string and the literal text "null" count as no PDF.
        if ((element.pdf_url != "") && (element.pdf_url != "null")) {
            pdfButton.visibility = View.VISIBLE
            actions_buttons.visibility = View.VISIBLE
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
            actions_buttons.visibility = View.VISIBLE
            ytButton.setOnClickListener {
                // Only the video id taken from youtube_url is passed; the two optional arguments
                // are null.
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
        try {
            if ((element.slug != "") && (element.slug != "null")) {
                webButton.visibility = View.VISIBLE
                actions_buttons.visibility = View.VISIBLE

                // The language is read at tap time: "es" picks the Spanish base, and anything else
                // picks the English one, with the slug appended directly to the base.
                webButton.setOnClickListener {
                    var url: String = if (OptionsService.language == "es") {
                        "https://spanish-site.example" + element.slug
                    } else {
                        "https://english-site.example" + element.slug
                    }
                    var u = Uri.parse(url)
                    var intent = Intent(Intent.ACTION_VIEW, u)
                    //firebase
                    FirebaseEvent.externalUrl(u,"knowhy",element.id.toString(),element.title)

                    context.startActivity(intent)
                }
            }
        } catch (ex:Exception) {}

        //prepare image
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
        // Glide is bound to the application context and told to size the image to the screen width
        // in pixels. Load failures, including OutOfMemoryError, are swallowed, which leaves the
        // placeholder in place.
        try {
            Glide.with(Application.instance.baseContext)
                .load(img_original.value.dropLast(1))
                .centerInside()
                .placeholder(R.drawable.image_loading)
                .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                .into(view.findViewById<ImageView>(R.id.ins_image))
        } catch (ex: Exception) {} catch (ex: OutOfMemoryError) { }
    }
}
