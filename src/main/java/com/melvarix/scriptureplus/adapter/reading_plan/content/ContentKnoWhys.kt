/*
 * Binds one reading-plan content entry into an already inflated layout, and does all of its work
 * in the init block, so constructing the object is what fills the view. The entry's
 * json_detail_object is parsed once, and that JSONObject feeds every widget: the title and quote
 * text, an HTML body in a WebView, optional PDF, video and web buttons, and a header image. Link
 * clicks inside the WebView are intercepted and sent either to an in-app verse popup or to an
 * external ACTION_VIEW intent. The buttons and the image open modal windows over the same parent
 * view.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.content

import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import com.melvarix.scriptureplus.service.OptionsService
import org.json.JSONObject

class ContentKnoWhys(context: Context, view: ViewGroup, item: SectionContents) {

    val context = context
    val view = view
    val item = item

    init {

        // A malformed json_detail_object throws JSONException here, outside any try, so the
        // exception escapes the constructor before any view is changed.
        var detail = JSONObject(item.json_detail_object)

        val template = view

        val iv_title = template.findViewById<TextView>(R.id.ins_author)
        val iv_subtitle = template.findViewById<TextView>(R.id.ins_title)
        val iv_image = template.findViewById<ImageView>(R.id.ins_image)

        val web = template.findViewById<WebView>(R.id.wv_ins_desc)

        web.setBackgroundColor(Color.TRANSPARENT)

        // When a number is present it is appended to the title, so title "Why Pray" with number 12
        // shows "Why Pray #12". Without a title the number is ignored and the subtitle keeps its
        // layout text.
        if(!detail.isNull("title")) {
            var title = detail.getString("title")

            if(!detail.isNull("number")) {
                title += " #" + detail.getInt("number")
            }

            iv_subtitle.text = title;
        }


        if(!detail.isNull("scripture_quote")) {
            iv_title.text = detail.getString("scripture_quote")
        }


        if(!detail.isNull("full_html")) {
            var html = AppRun.clearUrlSoldLDS(detail.getString("full_html"))
            web.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.knoWhy(html, context as AppCompatActivity) , "text/html", "utf-8", null)

            if (web != null) {
                web.webViewClient =
                        object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(wb: WebView, url: String?): Boolean {

                                try {
                                    if(url!!.contains("app://")) {

                                        val returnMap = AppRun.prepareInternalHashLinkForModal(url)

                                        // The map returned by prepareInternalHashLinkForModal is
                                        // read with unchecked casts, so a missing or differently
                                        // typed entry throws and the catch swallows it.
                                        var verses = returnMap["verses"] as ArrayList<Verse>
                                        var sverse = returnMap["sverse"] as Int

                                        if(verses.size > 0) {

                                            VerseWindow(context, R.layout.template_modal_search_verse, view, sverse, "", verses, callback = {
                                                AppRun.setPreferenceString("verseReferrer", "popup")
                                                context.startActivity(Intent(Intent.ACTION_VIEW).also{ it.data = Uri.parse(url)})
                                            })

                                        }

                                    }else{
                                        val parsedUrl = Uri.parse(url)
                                        val intent = Intent(Intent.ACTION_VIEW, parsedUrl)
                                        // External clicks are logged with the "knowhy" label, the
                                        // item id and its title before the intent starts. If no
                                        // activity can handle the intent, the exception is
                                        // swallowed.
                                        FirebaseEvent.externalUrl(parsedUrl, "knowhy", item.id.toString(), item.object_title)
                                        context.startActivity(intent)
                                    }
                                } catch (ex: java.lang.Exception) {

                                }


                                // Returning true for every URL, including those that failed above,
                                // keeps the WebView from navigating away from the loaded body.
                                return true
                            }
                        }
            }

        }

        val pdf = template.findViewById<Button>(R.id.modal_pdf)
        pdf.visibility = View.GONE
        // The button shows only when the field is present, non-empty and not the literal string
        // "null", so {"pdf_url":"null"} keeps it hidden. The video and web buttons below use the
        // same three-part test.
        if(!detail.isNull("pdf_url") && detail.getString("pdf_url") != "" && detail.getString("pdf_url") != "null") {
            pdf.visibility = View.VISIBLE
            pdf.setOnClickListener {
                // The URL is read from detail again at click time instead of being captured when
                // the view is bound.
                PdfFullWindow(context, R.layout.template_popup_pdf_full, view, detail.getString("pdf_url"))
            }
        }
        val video = template.findViewById<Button>(R.id.modal_video)
        video.visibility = View.GONE
        if(!detail.isNull("youtube_url") && detail.getString("youtube_url") != "" && detail.getString("youtube_url") != "null") {
            video.visibility = View.VISIBLE
            video.setOnClickListener {
                // The id is extracted from youtube_url on each click, not when the view is bound.
                val youtube_id = AppRun.getYoutubeIdFromUrlString(detail.getString("youtube_url"))
                YoutubeFullWindowTimeMarker(context, R.layout.template_popup_youtube_full2, view, youtube_id, null, null, onCloseModal = {})
            }
        }

        val web_link = template.findViewById<Button>(R.id.web)
        web_link.visibility = View.GONE
        if(!detail.isNull("slug") && detail.getString("slug") != "" && detail.getString("slug") != "null") {
            web_link.visibility = View.VISIBLE
            web_link.setOnClickListener {

                // The host is chosen by OptionsService.language: "es" picks the Spanish host and
                // any other value picks the default one. The slug is concatenated as-is with no
                // separator added, so it must carry its own leading slash.
                val slug = if (OptionsService.language == "es")
                    "https://knowhy-es.example" + detail.getString("slug")
                else
                    "https://knowhy.example" + detail.getString("slug")

                val parsedUrl = Uri.parse(slug)
                val intent = Intent(Intent.ACTION_VIEW, parsedUrl)
                FirebaseEvent.externalUrl(parsedUrl, "knowhy", item.id.toString(), item.object_title)
                context.startActivity(intent)
            }
        }


        // The screen width in pixels becomes the width Glide resizes the header image to.
        val displayMetrics = DisplayMetrics()
        val windowsManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowsManager.defaultDisplay.getMetrics(displayMetrics)

        // The image is optional. A missing match or a JSON error lands in the empty catch, leaving
        // the image with no click handler and no content.
        try {
            if(!detail.isNull("img_original")) {
                var imgOriginal = detail.getString("img_original")

                // First URL in the image markup, ending at its closing quote (dropped below)
                var regex = """(http|https|www)\/?\S+\"""".toRegex()
                // find returns null when img_original holds no URL, so !! throws and the catch
                // skips the image. Because \S+ is greedy, the match runs to the last quote before
                // the next whitespace, and dropLast(1) removes that quote.
                val find = regex.find(imgOriginal)!!
                iv_image.setOnClickListener {
                    PhotoFullWindow(context, R.layout.template_popup_photo_full, view, find.value.dropLast(1))
                }

                // Glide is bound to the application's base context, so the load follows the
                // application lifecycle rather than this activity's.
                Glide.with(Application.getInstance().baseContext)
                        .load(find.value.dropLast(1))
                        .centerInside()
                        .placeholder(R.drawable.image_loading)
                        .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                        .into(iv_image);
                }
            }
            catch (ex: Exception) {
            }

    }


}
