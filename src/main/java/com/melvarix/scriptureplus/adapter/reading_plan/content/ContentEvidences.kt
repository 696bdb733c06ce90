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
import com.bumptech.glide.request.target.Target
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

class ContentEvidences(val context: Context, val view: ViewGroup, val item: SectionContents) {
    init {

        val jsonDetail = JSONObject(item.json_detail_object)
        val ins_author = view.findViewById<TextView>(R.id.ins_author)
        val ins_title = view.findViewById<TextView>(R.id.ins_title)
        val ins_image = view.findViewById<ImageView>(R.id.ins_image)
        val ins_desc  = view.findViewById<WebView>(R.id.wv_ins_desc)

        ins_desc.setBackgroundColor(Color.TRANSPARENT);

        // Example: title "Ruth" with number 12 displays as "Ruth #12". A number without a title is
        // ignored and the title view keeps its previous text.
        if (!jsonDetail.isNull("title")) {
            var sTitle = jsonDetail.getString("title")
            if (!jsonDetail.isNull("number")) {
                sTitle = sTitle+" #"+jsonDetail.getInt("number")
            }
            ins_title.text = sTitle
        }

        if (!jsonDetail.isNull("summary")) {
            ins_author.text = jsonDetail.getString("summary")
        }

        // further_html is appended after content_html when present. The combined HTML then goes
        // through AppRun.clearUrlSoldLDS before HtmlPrepare.evidence prepares it.
        if (!jsonDetail.isNull("content_html")) {
            var sCont = jsonDetail.getString("content_html") +
                    (if (jsonDetail.isNull("further_html")) "" else jsonDetail.getString("further_html"))
            sCont = AppRun.clearUrlSoldLDS(sCont )

            // The cast requires the context to be an AppCompatActivity, otherwise
            // ClassCastException is thrown here.
            val htmlToLoad = HtmlPrepare.evidence(sCont, context as AppCompatActivity)
            ins_desc.loadDataWithBaseURL(
                    "file:///android_res/",
                    htmlToLoad,
                    "text/html",
                    "utf-8",
                    null)

            if (ins_desc != null) {
                // The client is installed only when there is body HTML, so without content_html,
                // link taps get the WebView's default handling.
                ins_desc.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(wb: WebView?, url: String?): Boolean {
                        try {

                            if (url!!.contains("app://")) {

                                val returnRecord = AppRun.prepareInternalHashLinkForModal(url)
                                val list = returnRecord["verses"] as ArrayList<Verse>
                                val sVerse = returnRecord["sverse"] as Int

                                // An empty verse list consumes the tap without showing a popup.
                                if (list.size > 0) {
                                    VerseWindow(
                                        context,
                                        R.layout.template_modal_search_verse,
                                        view,
                                        sVerse,
                                        "",
                                        list
                                    ) {
                                        AppRun.setPreferenceString("verseReferrer", "popup")
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = Uri.parse(url)
                                        context.startActivity(intent)
                                    }
                                }
                            } else {
                                ///REGISTER ANALYTICS EVENT
                                val urlData = Uri.parse(url)
                                val intent = Intent(Intent.ACTION_VIEW, urlData)
                                //REGISTER LOG
                                FirebaseEvent.externalUrl( urlData, "knowhy", item.id.toString(), item.object_title)
                                context.startActivity(intent)
                            }
                        }catch (e: Exception) {}

                        // Returning true for every URL keeps the WebView from navigating itself,
                        // even after an exception is caught above.
                        return true
                    }
                }
            }

        }



        val modalPDF = view.findViewById<Button>(R.id.modal_pdf)
        modalPDF.visibility = View.GONE
        // The extra comparison with the text "null" covers values stored as that string, which
        // isNull does not treat as null.
        if (!jsonDetail.isNull("pdf_url") && jsonDetail.getString("pdf_url") != "" && jsonDetail.getString("pdf_url") != "null") {
            modalPDF.visibility = View.VISIBLE
            modalPDF.setOnClickListener {
                PdfFullWindow(
                    context, R.layout.template_popup_pdf_full, view,
                    jsonDetail.getString("pdf_url")
                )
            }
        }

        val modalVideo = view.findViewById<Button>(R.id.modal_video)
        modalVideo.visibility = View.GONE
        if (!jsonDetail.isNull("youtube_url") && jsonDetail.getString("youtube_url") != "" && jsonDetail.getString("youtube_url") != "null") {
            modalVideo.visibility = View.VISIBLE
            modalVideo.setOnClickListener {
                // The YouTube id is extracted at tap time, not while binding the view.
                val youtubeId = AppRun.getYoutubeIdFromUrlString( jsonDetail.getString("youtube_url") )
                YoutubeFullWindowTimeMarker(
                    context, R.layout.template_popup_youtube_full2, view,
                    youtubeId, null, null
                ){}
            }
        }

        val modalWeb = view.findViewById<Button>(R.id.web)
        modalWeb.visibility = View.GONE
        if (!jsonDetail.isNull("slug") && jsonDetail.getString("slug") != "" && jsonDetail.getString("slug") != "null") {
            modalWeb.visibility = View.VISIBLE
            modalWeb.setOnClickListener {

                // The base URL follows the language chosen at tap time. The slug is appended
                // directly, with no separator, so any slash has to come from the slug itself.
                val baseUrl =
                    if(OptionsService.getLanguage() == "es") "https://articles-es.example"
                    else "https://articles.example"

                val urlData = Uri.parse(baseUrl + jsonDetail.getString("slug"))
                val intent = Intent(Intent.ACTION_VIEW, urlData)
                //REGISTER LOG
                FirebaseEvent.externalUrl( urlData, "knowhy", item.id.toString(), item.object_title)
                context.startActivity(intent)
            }
        }

        // The display metrics let Glide cap the decoded width at the screen width while keeping
        // the height at the original size.
        val outMetrics = DisplayMetrics()
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        display.getMetrics(outMetrics)

        try {
            if (!jsonDetail.isNull("img")) {
                ins_image.setOnClickListener {
                    // The full-size photo window receives the same img value as the thumbnail load
                    // below.
                    PhotoFullWindow(context, R.layout.template_popup_photo_full, view, jsonDetail.getString("img"))
                }

                // Glide is given the application's context rather than this screen's, so the
                // request follows the application lifecycle.
                Glide
                    .with( Application.getInstance().baseContext )
                    .load(jsonDetail.getString("img"))
                    .centerInside()
                    .placeholder(R.drawable.image_loading)
                    .apply(RequestOptions().override(outMetrics.widthPixels, Target.SIZE_ORIGINAL))
                    .into(ins_image)

            }
        }catch (e : Exception){}
    }
}
