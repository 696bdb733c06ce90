package com.melvarix.scriptureplus.adapter.gallery.insight

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.FileUriExposedException
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.removeHtmlTags
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.service.BooksService

// Container of Insights ViewPager
class QuoteViewPager(val context: Context, val element: Quote, val view: ViewGroup, val onClose: () -> Unit) {
    init {
        // clear popup title background color
        (view.findViewById<View>(R.id.layout_title) as LinearLayout).setBackgroundColor(0x00000000)

        // set popup title text
        (view.findViewById<View>(R.id.ins_title) as TextView).text = element.title.trim()

        // source (ie. book:page)
        (view.findViewById<View>(R.id.ins_source) as TextView).visibility = View.VISIBLE

        // description
        val wvDescription = view.findViewById<View>(R.id.wv_ins_desc) as WebView?
        if (wvDescription != null) {

            wvDescription.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.commentary(element.html, context as AppCompatActivity), "text/html", "utf-8", null)
        }

        // internal app:// links open a verse popup, other links are opened externally
        val webview = view.findViewById<View>(R.id.wv_ins_desc) as WebView?
        webview?.webViewClient = object : WebViewClient() {
            // Returning true at the end means the WebView itself never loads a tapped link; this
            // handler decides everything.
            override fun shouldOverrideUrlLoading(wb: WebView?, url: String?): Boolean {


                if (url?.contains("app://")!!) {

                    // AppRun turns the link into a map, and its "verses", "sverse" and "reference"
                    // entries are cast unchecked, so a wrong type throws here.
                    val modal = AppRun.prepareInternalHashLinkForModal(url)
                    val verses = modal["verses"] as ArrayList<Verse>
                    val sverse = modal["sverse"] as Int
                    val reference = modal["reference"] as String

                    // If the link resolves to no verses, the tap is consumed silently.
                    if (verses.size > 0) {
                        VerseWindow(context, R.layout.template_modal_search_verse, view, sverse, reference, verses) {
                            // The popup's close callback dismisses the outer popup first. It then
                            // records "popup" as the verse referrer before starting the internal
                            // URL.
                            onClose()
                            AppRun.setPreferenceString("verseReferrer", "popup")
                            context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                        }
                    }
                } else {

                    // The API 24+ branch additionally catches FileUriExposedException, which does
                    // not exist on older versions. Otherwise both branches behave the same and
                    // swallow every failure.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        try {
                            var intent: Intent? = null

                            val deepink = Uri.parse(url)
                            intent = Intent(Intent.ACTION_VIEW, deepink)

                            // Events are tagged "quotes" and pass the untrimmed title, unlike the
                            // trimmed title shown on screen.
                            FirebaseEvent.externalUrl(deepink, "quotes",  element.id.toString(), element.title)

                            context.startActivity(intent)

                        } catch (e: ActivityNotFoundException) {
                        } catch (e: FileUriExposedException) {
                        } catch (e: Exception) {

                        }

                    } else
                        try {
                            var intent: Intent? = null
                            val deepink = Uri.parse(url)
                            intent = Intent(Intent.ACTION_VIEW, deepink)

                            FirebaseEvent.externalUrl(deepink, "quotes",  element.id.toString(), element.title)

                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        } catch (e: Exception) {

                        }

                }

                // The link is reported as handled on every path, including failed launches and
                // empty verse lists.
                return true
            }
        }

        // This validity check decides whether the source row becomes a tappable link or plain
        // text.
        if (URLUtil.isValidUrl(element.url)) {

            // Tags are stripped from the citation so only its text sits inside the anchor.
            val source = "<b>" + Application.getInstance().resources.getString(R.string.source) + "</b><br/><a href=\"" + element.url + "\"> " + element.citation.removeHtmlTags() + " </a> "

            (view.findViewById<View>(R.id.ins_source) as TextView).text = AppRun.removeUnderLinesLink(source)

            (view.findViewById<View>(R.id.ins_source) as TextView).setOnClickListener {
                // Any failure to open the source URL is swallowed, so the tap simply does nothing.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val deepink = Uri.parse(element.url)
                    intent.data = deepink

                    // The tap is logged with the same "quotes" tag used for links inside the
                    // WebView.
                    FirebaseEvent.externalUrl(deepink, "quotes",  element.id.toString(), element.title)

                    context.startActivity(intent)
                } catch (e: Exception) {

                }
            }

        } else {
            (view.findViewById<View>(R.id.ins_source) as TextView).text = Html.fromHtml("<b>" + Application.getInstance().resources.getString(R.string.source) + "</b> <br/>" + element.citation.trim()).toString()
        }


        (view.findViewById<View>(R.id.ins_reference) as TextView).visibility = View.VISIBLE
        (view.findViewById<View>(R.id.ins_reference) as TextView).text = AppRun.removeUnderLinesLink("<b>" + Application.getInstance().resources.getString(R.string.verse_reference) + " </b><br> <a href='#'>" + element.reference + "</a>")
        // verses
        val verses = ArrayList<Verse>()
        // Verses are read by consecutive ids starting at `verse_id`. For example, id 40 with count
        // 2 loads 40 and 41. A missing verse makes `!!` throw, and a count of 0 yields an empty
        // list.
        var id = element.verse_id
        for (i in 0 until element.verse_count) {
            val v = BooksService.getVerseById(id)!!
            verses.add(v)
            id++
        }

        // The reference row only becomes clickable when at least one verse was loaded.
        if (verses.size > 0) {

            // The local URL is derived once from the reference text and captured by the listener
            // below.
            val url = AppRun.createLocalUrlFromReference(element.reference)

            (view.findViewById<View>(R.id.ins_reference) as TextView).setOnClickListener {
                // The popup starts at the first verse's `verse_number` and shows every loaded
                // verse.
                VerseWindow(context, R.layout.template_modal_search_verse, view, verses[0].verse_number, element.reference, verses) {
                    // Here `onClose` also sits inside the try, so an exception it throws is
                    // swallowed along with launch failures.
                    try {
                        onClose()
                        AppRun.setPreferenceString("verseReferrer", "popup")
                        context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                    } catch (e: Exception) {
                    }
                }
            }
        }

    }


}
