/*
 * Binds a quotation-style reading plan item to its view, taking most fields from the item's JSON
 * detail: body HTML for a WebView, a source line and a verse reference line. When the JSON url
 * passes URLUtil.isValidUrl, the source becomes a tappable link that logs an analytics event and
 * opens an external viewer. Otherwise it is plain text with a bold label. The reference is turned
 * by AppRun into a local app URL and a verse list, and tapping it opens a VerseWindow whose
 * callback launches that URL.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.content

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.util.TypedValue
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

import org.json.JSONObject

class ContentComments(val context: Context, val view: ViewGroup, val item: SectionContents) {
    init {

        val jsonDetail = JSONObject(item.json_detail_object)
        val title = view.findViewById<TextView>(R.id.title)
        val description = view.findViewById<WebView>(R.id.description)
        val source = view.findViewById<TextView>(R.id.ins_source)
        val reference = view.findViewById<TextView>(R.id.ins_reference)

        description.setBackgroundColor(Color.TRANSPARENT);

        /// INTERLINEADO & FONT SIZE
        title.setLineSpacing(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                AppRun.calculateInterlineSize(8f), Application.getInstance().resources.displayMetrics), 1f)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(22f))

        // Unlike the other fields, the title comes from the item itself rather than from the JSON
        // detail.
        title.setText(item.getTitle())


        if (!jsonDetail.isNull("html")) {
            val htmlToLoad = HtmlPrepare.readingPlanContent(
                jsonDetail.getString("html"), context as AppCompatActivity
            )
            description.loadDataWithBaseURL(
                "file:///android_res/",
                htmlToLoad,
                "text/html",
                "utf-8",
                null
            )
        }


        // Citation wins over url as the visible name. If both are absent the name stays empty and
        // no source text is set at all.
        var sourceName = ""

        if (!jsonDetail.isNull("citation")) {
            sourceName = jsonDetail.getString("citation")
        } else if (!jsonDetail.isNull("url")) {
            sourceName = jsonDetail.getString("url")
        }


        // Example: citation "Sermon" with a valid url gives a link labelled Sermon. An invalid url
        // with no citation falls to the else branch and shows the raw url as plain text.
        if (!jsonDetail.isNull("url") && URLUtil.isValidUrl( jsonDetail.getString("url") ) ) {

            var sourceHtml = "<b>" + Application.getInstance().resources.getString(R.string.source) +
                    "</b> <br/><a href=\""+ jsonDetail.getString("url") +"\"> "+ sourceName +" </a> "

            source.text =  AppRun.removeUnderLinesLink(sourceHtml)
            source.setOnClickListener {
                // Any exception while starting the viewer, such as no app handling the URL, is
                // caught, so the tap simply does nothing.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val url = Uri.parse(
                        jsonDetail.getString("url")
                    )
                    intent.data = url
                    //REGISTER LOG
                    FirebaseEvent.externalUrl( url, "quotes", item.id.toString(), item.object_title)
                    context.startActivity(intent)
                } catch (error: Exception) {
                }
            }

        }else if (sourceName != ""){

            var sourceHtml = "<b>" + Application.getInstance().resources.getString(R.string.source) +
                    "</b> <br/>"+ sourceName

            source.text = Html.fromHtml( sourceHtml )
        }

        // Both lines are sized after their text is set, so the size applies whether or not either
        // branch above ran.
        source.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f))
        reference.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f))

        if (!jsonDetail.isNull("reference")) {

            // If building the URL or casting the returned map fails, the exception is caught and
            // the reference line is left without text or a listener.
            try {

                val ref = jsonDetail.getString("reference")
                val url = AppRun.createLocalUrlFromReference( ref )
                // A reference that cannot be turned into a local URL leaves the reference line
                // untouched.
                if (!url.isNullOrEmpty() ) {

                    val returnRecord = AppRun.prepareInternalHashLinkForModal(url)
                    val list = returnRecord["verses"] as ArrayList<Verse>
                    val sVerse = returnRecord["sverse"] as Int
                    val sRef = returnRecord["reference"] as String

                    // An empty verse list still shows the reference text below, but the text is
                    // not clickable.
                    if (list.size > 0) {
                        reference.setOnClickListener {
                            VerseWindow(
                                context,
                                R.layout.template_modal_search_verse,
                                view,
                                sVerse,
                                sRef,
                                list
                            ) {
                                // The referrer preference is set to popup before the full passage
                                // is launched from the popup's callback.
                                AppRun.setPreferenceString("verseReferrer", "popup")
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                context.startActivity(intent)
                            }
                        }
                    }

                    // The href is just "#"; navigation comes from the click listener above, and
                    // removeUnderLinesLink supplies the styled link text.
                    reference.text = AppRun.removeUnderLinesLink(
                        "<b>"+Application.getInstance().resources.getString(R.string.verse_reference)+"</b>" +
                                "<br> <a href='#'>" + ref + "</a>")
                }

            } catch (e: Exception) {
            }
        }
    }
}
