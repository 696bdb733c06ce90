/*
 * Binds a quote section to its layout from the item's JSON in the init block. It fills the item's
 * title, an HTML body in a WebView, a source line and a verse reference line. Sizes and spacing
 * come from AppRun scaling helpers applied to fixed base values. The source becomes a tappable
 * link only for a valid "url", and the reference opens a verse popup only when it resolves to at
 * least one verse.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.content

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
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

class ContentQuotes(val context: Context, val view: ViewGroup, val item: SectionContents) {
    init {
        val jsonObject = JSONObject(item.json_detail_object)
        val title = view.findViewById<View>(R.id.title) as TextView
        val description = view.findViewById<View>(R.id.description) as WebView
        val source = view.findViewById<View>(R.id.ins_source) as TextView
        val reference = view.findViewById<View>(R.id.ins_reference) as TextView

        description.setBackgroundColor(0)

        // An 8dp base is scaled, then converted to pixels and added as extra line spacing; the
        // multiplier 1f leaves the font's own spacing unchanged.
        title.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                AppRun.calculateInterlineSize(8f),
                Application.instance.resources.displayMetrics), 1f)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(22f))
        title.text = item.getTitle()

        if (!jsonObject.isNull("html")) {
            // The cast requires the context to be an AppCompatActivity whenever "html" is present.
            description.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.readingPlanContent(jsonObject.getString("html"),(context as AppCompatActivity)), "text/html", "utf-8", null)
        }


        // "citation" wins over "url" here. With neither field, this stays "" and the source view
        // keeps its layout text.
        var citationQuote = ""

        if (!jsonObject.isNull("citation"))
            citationQuote = jsonObject.getString("citation")
        else {
            if (!jsonObject.isNull("url"))
                citationQuote = jsonObject.getString("url")
        }

        // With no citation and a valid url, the link text is the url itself. With an invalid url,
        // the else branch shows citationQuote as plain text, which may be that same url string.
        if (!jsonObject.isNull("url") && URLUtil.isValidUrl(jsonObject.getString("url"))) {
            source.text = AppRun.removeUnderLinesLink("<b>" + Application.instance.resources.getString(R.string.source) + "</b> <br/>" +
                    "<a href=\"" + jsonObject.getString("url") + "\"> " + citationQuote + " </a> ")

            // The whole view opens the URL on tap, and any failure to start the intent is
            // swallowed.
            source.setOnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val uriExternalUrl:Uri = Uri.parse(jsonObject.getString("url"))
                    intent.data = uriExternalUrl
                    FirebaseEvent.externalUrl(uriExternalUrl, "quotes",item.id.toString(),item.object_title)
                    context.startActivity(intent)
                } catch (e: Exception) { }
            }
        } else if (citationQuote != "") {
            source.text = Html.fromHtml("<b>" + Application.instance.resources.getString(R.string.source) + "</b> <br/>" +
                    citationQuote)
        }

        // Font sizes are applied whichever source branch ran, including neither.
        source.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f))

        reference.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f))

        if (!jsonObject.isNull("reference")) {
            val verseReference = jsonObject.getString("reference")
            val verseReferenceUrl = AppRun.createLocalUrlFromReference(verseReference)
            // An empty or null local URL skips the popup, but the reference text below is still
            // shown.
            if (!TextUtils.isEmpty(verseReferenceUrl)) {
                val itemsModalReference = AppRun.prepareInternalHashLinkForModal(verseReferenceUrl!!)
                val verses = itemsModalReference["verses"] as ArrayList<Verse>?
                val highlight = itemsModalReference["sverse"] as Int
                val currentReference = itemsModalReference["reference"] as String

                // A missing "verses" entry makes !! throw out of the constructor, and an empty
                // list leaves the reference with no click handler.
                if (verses!!.size > 0) {
                    reference.setOnClickListener {
                        // The popup receives the map's "reference" string and "sverse" highlight;
                        // its callback opens the local URL as a VIEW intent after recording
                        // "popup" as verseReferrer.
                        VerseWindow(context, R.layout.template_modal_search_verse, view, highlight, currentReference, verses) {
                            AppRun.setPreferenceString("verseReferrer", "popup")
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(verseReferenceUrl)
                            context.startActivity(intent)
                        }
                    }
                }
            }
            // The anchor's href is only '#'; taps are handled by the view's click listener set
            // above.
            reference.text = AppRun.removeUnderLinesLink("<b>" + Application.instance.resources.getString(R.string.verse_reference) + "</b><br> <a href='#'>$verseReference</a>")
        }
    }
}
