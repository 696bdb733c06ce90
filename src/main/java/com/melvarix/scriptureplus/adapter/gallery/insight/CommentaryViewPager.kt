/*
 * Fills an already inflated insight page with one commentary: its title, an HTML body in a
 * WebView, a source line and a verse reference line. All work runs in init, so constructing the
 * object after the page view exists is the only call needed. Each link tapped in the body goes
 * through one WebViewClient. In-app links open a verse popup, and any other link is logged through
 * FirebaseEvent and handed to an external app. Leaving for a verse screen, whether from a body
 * link or the reference line, first calls the caller's onClose.
 */
package com.melvarix.scriptureplus.adapter.gallery.insight

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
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
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.commons.removeHtmlTags
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.service.BooksService

/**
 * The context must be an AppCompatActivity because it is cast to one for HtmlPrepare; view is the
 * page root searched for every widget below.
 */
class CommentaryViewPager(val context: Context, val element: Commentary, val view: ViewGroup, val onClose: () -> Unit) {

    init {

        val titleLayout: LinearLayout = view.findViewById<View>(R.id.layout_title) as LinearLayout
        titleLayout.setBackgroundColor(Color.TRANSPARENT)

        val insTitle: TextView = view.findViewById<View>(R.id.ins_title) as TextView
        insTitle.text = element.title.trim()

        val insSource: TextView = view.findViewById<View>(R.id.ins_source) as TextView
        insSource.visibility = View.VISIBLE

        // The nullable cast lets a layout without this WebView skip loading, and the android_res
        // base URL lets the prepared HTML refer to app resources by relative paths.
        val myWebView: WebView? = view.findViewById<View>(R.id.wv_ins_desc) as WebView?
        myWebView?.loadDataWithBaseURL(
            "file:///android_res/",
            HtmlPrepare.commentary(element.html, context as AppCompatActivity),
            "text/html",
            "utf-8",
            null
        )
        myWebView?.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(wb: WebView?, url: String?): Boolean {
                // "app://" links point to verses inside the app and open in a verse popup
                if (url?.contains("app://")!!) {
                    // The verses, sverse and reference entries of the returned map are read with
                    // unchecked casts, so the map must carry all three with these types.
                    val data = AppRun.prepareInternalHashLinkForModal(url)
                    val versesReference = data["verses"] as ArrayList<Verse>
                    val sverse = data["sverse"] as Int
                    val reference = data["reference"] as String
                    // When no verses resolve, nothing opens, but the tap is still consumed by the
                    // return below.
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
                    // FileUriExposedException exists only from API 24, so only this branch catches
                    // it. Both branches log the link under the commentaries category with the
                    // commentary id and title before starting the activity, and a failed start
                    // ends the tap there.
                    try {
                        val urlToOpen = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, urlToOpen)
                        FirebaseEvent.externalUrl(urlToOpen, "commentaries", element.id.toString(), element.title)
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
                        FirebaseEvent.externalUrl(uri, "commentaries", element.id.toString(), element.title)
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    } catch (e: Exception) {
                    }
                }
                // Returning true for every URL keeps the WebView on the loaded commentary instead
                // of navigating itself.
                return true
            }
        })

        // With a valid URL, the source line shows the tag-stripped citation as a link and the
        // whole row opens the URL. Otherwise the trimmed citation is rendered as HTML with no
        // click handler.
        if (URLUtil.isValidUrl(element.url)) {
            var htmlText: String =
                "<b>" + Application.instance.resources.getString(R.string.source) + "</b><br/>" +
                        "<a href=\"" + element.url + "\"> " + removeHtmlTags(element.citation) + " </a> "
            view.findViewById<TextView>(R.id.ins_source).text = AppRun.removeUnderLinesLink(htmlText)
            view.findViewById<TextView>(R.id.ins_source).setOnClickListener(View.OnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val uri = Uri.parse(element.url)
                    intent.data = uri
                    FirebaseEvent.externalUrl(uri, "commentaries", element.id.toString(), element.title)
                    context.startActivity(intent)
                } catch (e: Exception) {
                }
            })
        } else {
            view.findViewById<TextView>(R.id.ins_source).text =
                Html.fromHtml(
                    "<b>" + Application.instance.resources.getString(R.string.source) + "</b> <br/>" + element.citation.trim()
                )
        }
        view.findViewById<TextView>(R.id.ins_reference).visibility = View.VISIBLE
        // The href is only '#'. The real tap is handled by the listener set below, and only when
        // at least one verse loads.
        view.findViewById<TextView>(R.id.ins_reference).text = AppRun.removeUnderLinesLink(
            "<b>" + Application.instance.resources.getString(R.string.verse_reference) + "</b><br>" +
                    " <a href='#'>" + element.reference + "</a>"
        )

        // Collects consecutive verses starting at verse_id. For example, verse_id 500 with
        // verse_count 3 looks up ids 500, 501 and 502, and a count of zero leaves the list empty.
        val verses: ArrayList<Verse> = arrayListOf()
        for (i in 0 until element.verse_count) {
            try {
                // A null lookup fails the !! and is caught, so that id is skipped and the list can
                // be shorter than verse_count.
                val verse = BooksService.getVerseById(element.verse_id + i)!!
                verses.add(verse)
            } catch (e: Exception) {

            }
        }
        if (verses.size > 0) {
            val parsUrl = AppRun.createLocalUrlFromReference(element.reference)
            view.findViewById<TextView>(R.id.ins_reference).setOnClickListener(View.OnClickListener {
                // The popup opens at the number of the first verse that loaded, which is later
                // than verse_id's verse if earlier ids were skipped.
                VerseWindow(context, R.layout.template_modal_search_verse,
                    view, verses[0].verse_number, element.reference, verses
                ) {
                    onClose()
                    try {
                        AppRun.setPreferenceString("verseReferrer", "popup")
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(parsUrl)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            })
        }
    }

}
