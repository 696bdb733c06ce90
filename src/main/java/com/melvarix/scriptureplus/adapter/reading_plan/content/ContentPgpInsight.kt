package com.melvarix.scriptureplus.adapter.reading_plan.content

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

import org.json.JSONObject

class ContentPgpInsight (val context: Context, val view: ViewGroup, val item: SectionContents) {
    init {
        // Invalid JSON in json_detail_object throws here, and nothing in this block catches it.
        val jsonObject = JSONObject(item.json_detail_object)
        val author = view.findViewById<View>(R.id.ins_author) as TextView
        val title = view.findViewById<View>(R.id.ins_title) as TextView
        val image = view.findViewById<View>(R.id.ins_image) as ImageView
        val description = view.findViewById<View>(R.id.wv_ins_desc) as WebView
        // A background color of 0 is fully transparent, so the layout behind the HTML shows
        // through.
        description.setBackgroundColor(0)

        if (!jsonObject.isNull("title")) {
            var titleString = jsonObject.getString("title")
            // A title "Faith" with number 12 becomes "Faith #12"; a missing or null number leaves
            // the title unchanged.
            title.text = if (!jsonObject.isNull("number")) {
                titleString+" #"+jsonObject.getInt("number")
            } else titleString
        }

        if (!jsonObject.isNull("scripture_quote"))
            author.text = jsonObject.getString("scripture_quote")

        if (!jsonObject.isNull("full_html")) {

            description.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.knoWhy(
                    AppRun.clearUrlSoldLDS(jsonObject.getString("full_html")),(context as AppCompatActivity)), "text/html", "utf-8", null)

            if (description != null) {
                // The client is attached after loading starts, but it still handles link taps,
                // which come later.
                description.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(wb: WebView, url: String?): Boolean {
                        try {
                            // A null url makes the !! throw; the catch below swallows it, so the
                            // tap does nothing.
                            if (url?.contains("app://")!!) { // Internal link
                                val itemsModalReference = AppRun.prepareInternalHashLinkForModal(url)
                                val verses = itemsModalReference["verses"] as ArrayList<Verse>?
                                val highlight = itemsModalReference["sverse"] as Int
                                // The verse popup opens only when the parsed link yields at least
                                // one verse, with "sverse" as the highlighted verse.
                                if (verses!!.size > 0) {
                                    VerseWindow(context, R.layout.template_modal_search_verse, view, highlight, "", verses) {
                                        AppRun.setPreferenceString("verseReferrer", "popup")
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = Uri.parse(url)
                                        context.startActivity(intent)
                                    }
                                }
                            } else { // External Source
                                val uriExternalUrl:Uri = Uri.parse(url)
                                val intent = Intent(Intent.ACTION_VIEW, uriExternalUrl)
                                // The tap is logged with the "knowhy" tag before the browser
                                // intent starts.
                                FirebaseEvent.externalUrl(uriExternalUrl, "knowhy",item.id.toString(),item.object_title)
                                context.startActivity(intent)
                            }
                        } catch (ex: Exception) { }
                        // Returning true in every case stops the WebView from navigating itself.
                        // Failures such as no app handling the intent are dropped by the catch.
                        return true
                    }
                }
            }
        }

        val pdf = view.findViewById<View>(R.id.modal_pdf) as Button
        // Each optional button starts GONE and becomes VISIBLE only when its field is non-null,
        // non-empty and not the literal text "null".
        pdf.visibility = View.GONE
        if (!jsonObject.isNull("pdf_url") && jsonObject.getString("pdf_url") != "" && jsonObject.getString("pdf_url") != "null") {
            pdf.visibility = View.VISIBLE
            pdf.setOnClickListener {
                PdfFullWindow(context, R.layout.template_popup_pdf_full, view, jsonObject.getString("pdf_url"))
            }
        }

        val youtube = view.findViewById<View>(R.id.modal_video) as Button
        youtube.visibility = View.GONE
        if (!jsonObject.isNull("youtube_url") && jsonObject.getString("youtube_url") != "" && jsonObject.getString("youtube_url") != "null") {
            youtube.visibility = View.VISIBLE
            youtube.setOnClickListener {
                // Only the video id taken from the URL is passed, and the trailing callback is
                // empty.
                YoutubeFullWindowTimeMarker(context, R.layout.template_popup_youtube_full2, view, AppRun.getYoutubeIdFromUrlString(jsonObject.getString("youtube_url")), null, null) {

                }
            }
        }

        val webBtn = view.findViewById<View>(R.id.web) as Button
        webBtn.visibility = View.GONE

        if (!jsonObject.isNull("url") && jsonObject.getString("url") != "" && jsonObject.getString("url") != "null") {
            webBtn.visibility = View.VISIBLE
            // The lambda parameter shadows the class's view property and is not used.
            webBtn.setOnClickListener { view ->
                val uriExternalUrl:Uri = Uri.parse(jsonObject.getString("url"))
                val intent = Intent(Intent.ACTION_VIEW, uriExternalUrl)
                // The tag "pgpcinsights" distinguishes this button's logs from the "knowhy" link
                // logs above.
                FirebaseEvent.externalUrl(uriExternalUrl, "pgpcinsights",item.id.toString(),item.object_title)
                context.startActivity(intent)
            }
        }

        // The screen width in pixels is read so the image request can be sized to it.
        val displayMetrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(displayMetrics)

        // Any exception in this block is swallowed and leaves the image view as laid out.
        try {
            if (!jsonObject.isNull("img_original")) {

                val urlYoutubeImage: String = jsonObject.getString("img_original")
                image.setOnClickListener(View.OnClickListener {
                    PhotoFullWindow(context, R.layout.template_popup_photo_full, view, urlYoutubeImage)
                })

                // The application context ties the Glide request to the app's lifetime rather than
                // this screen's.
                Glide.with(Application.instance.baseContext)
                        .load(urlYoutubeImage)
                        .centerInside()
                        .placeholder(R.drawable.image_loading)
                        .apply(RequestOptions().override(displayMetrics.widthPixels,0))
                        .into(image)

            }

        }
        catch (e:Exception) {
        }
    }
}
