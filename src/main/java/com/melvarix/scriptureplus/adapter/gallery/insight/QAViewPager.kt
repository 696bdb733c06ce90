package com.melvarix.scriptureplus.adapter.gallery.insight

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.FileUriExposedException
import android.view.View
import android.view.ViewGroup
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
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.service.BooksService

// Container of Insights ViewPager
class QAViewPager(val context: Context, val element: QA, val view: ViewGroup, val onClose: () -> Unit) {

    init {

        // clear popup title background color
        (view.findViewById<View>(R.id.layout_title) as LinearLayout).setBackgroundColor(0x00000000)

        // set popup title text
        (view.findViewById<View>(R.id.ins_title) as TextView).text = element.question.trim()

        // description
        val wvDescription = view.findViewById<View>(R.id.wv_ins_desc) as WebView?
        if (wvDescription != null) {
            wvDescription.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.commentary( element.answer,context as AppCompatActivity), "text/html", "utf-8", null)
        }

        // internal app:// links open a verse popup, other links are opened externally
        val webview = view.findViewById<View>(R.id.wv_ins_desc) as WebView?
        webview?.webViewClient = object : WebViewClient() {
            // This always returns true, so the WebView never navigates on its own and every tapped
            // link is handled only by this method.
            override fun shouldOverrideUrlLoading(wb: WebView?, url: String?): Boolean {

              
                if (url?.contains("app://")!!) {

                    // The returned map is read by the keys "verses", "sverse" and "reference".
                    // Unchecked casts mean a value of another type throws at the cast.
                    val modalData = AppRun.prepareInternalHashLinkForModal(url)
                    val verses = modalData["verses"] as ArrayList<Verse>
                    val sverse = modalData["sverse"] as Int
                    val reference = modalData["reference"] as String

                    // An empty verse list consumes the tap without showing any popup.
                    if (verses.size > 0) {
                        VerseWindow(context, R.layout.template_modal_search_verse, view, sverse, reference, verses) {

                            // `onClose` runs before the referrer preference is written and the URL
                            // is started, so the popup is dismissed first.
                            onClose()
                            AppRun.setPreferenceString("verseReferrer", "popup")
                            context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                        }
                    }

                } else {

                    // FileUriExposedException only exists from API 24 (N), so only this branch
                    // names it. Both branches log the link and start the same ACTION_VIEW intent,
                    // and any exception is swallowed, leaving the tap with no visible effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        try {
                            val deepink = Uri.parse(url)

                            var intent: Intent? = null
                            intent = Intent(Intent.ACTION_VIEW, deepink)

                            // The event is logged before `startActivity`, so it is recorded even
                            // when no app can handle the link.
                            FirebaseEvent.externalUrl(deepink, "qa",  element.id.toString(), element.question.trim())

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

                            FirebaseEvent.externalUrl(deepink, "qa",  element.id.toString(), element.question.trim())

                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        } catch (e: Exception) {

                        }

                }

                return true
            }
        }

        // source (ie. book:page)
        (view.findViewById<View>(R.id.ins_source) as TextView).visibility = View.VISIBLE


        // reference
        (view.findViewById<View>(R.id.ins_reference) as TextView).visibility = View.VISIBLE
        (view.findViewById<View>(R.id.ins_reference) as TextView).text = AppRun.removeUnderLinesLink("<b>" + Application.getInstance().resources.getString(R.string.verse_reference) + "</b><br> <a href='#'>" + element.reference + "</a>")

        // verses
        val verses = ArrayList<Verse>()
        // Verse ids are taken as consecutive. With `verse_id` 100 and `verse_count` 3, ids 100,
        // 101 and 102 are loaded, and a count of 0 leaves the list empty. A missing id makes `!!`
        // throw.
        var id = element.verse_id
        for (i in 0 until element.verse_count) {
            val v = BooksService.getVerseById(id)!!
            verses.add(v)
            id++
        }

        // With no verses, the reference row keeps its text and visibility but gets no click
        // listener.
        if (verses.size > 0) {

            // The local URL is built once here, and the listener and popup callback below reuse
            // it.
            val url = AppRun.createLocalUrlFromReference(element.reference)

            (view.findViewById<View>(R.id.ins_reference) as TextView).setOnClickListener {
                // The popup is opened at the first loaded verse's `verse_number`.
                VerseWindow(context, R.layout.template_modal_search_verse, view, verses[0].verse_number, element.reference, verses) {
                    onClose()
                    // Unlike the WebView path, failures while starting the activity are caught and
                    // ignored here.
                    try {
                        AppRun.setPreferenceString("verseReferrer", "popup")
                        context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                    } catch (e: Exception) {
                    }
                }
            }
        }


    }


}
