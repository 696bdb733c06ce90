/*
 * Shows the detail screen for one search result, which arrives as a serializable intent extra
 * holding a quote, a KnoWhy, a Q&A or an insight post. onCreate prepares the shared views: text
 * sizes, hidden optional rows, and a JavaScript-enabled WebView that refuses camera and microphone
 * access. It then checks the extras in a fixed order and hands off to exactly one loader. Each
 * loader casts its extra, sends a select-content and a current-screen analytics event, and fills
 * the title and the WebView body with HTML from HtmlPrepare.knoWhy. The KnoWhy and insight loaders
 * also route links clicked in the body, and wire optional image, PDF and video controls.
 */
package com.melvarix.scriptureplus

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.commons.removeHtmlTags
import com.melvarix.scriptureplus.modal.PdfFullWindow
import com.melvarix.scriptureplus.modal.PhotoFullWindow
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.modal.YoutubeFullWindowTimeMarker
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote

/**
 * Relies on actionBarTitle from the base class; which content is shown depends only on which
 * intent extra is present.
 */
class SearchDetailInsightActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On Android P and later, one WebView data directory cannot be shared by several
        // processes, so a non-main process must pick its own suffix before any WebView exists in
        // it. That is why this runs before setContentView, which inflates the WebView. WebView
        // throws IllegalStateException if the suffix is set after initialization; the empty catch
        // absorbs that and any lookup failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val processName = AppRun.getProcessName(this)
                // The main process, whose name equals the package name, keeps the default
                // directory; any other process uses its own name as the suffix.
                if (processName != null && "com.melvarix.scriptureplus" != processName) {
                    WebView.setDataDirectorySuffix(processName)
                }
            } catch (e: Exception) {}
        }
        // Inflating here creates the WebView, so the data-directory suffix above must already be
        // in place.
        this.setContentView(R.layout.activity_search_detail_insight)

        val context = this
        // Author, source and reference start hidden; each loader re-shows only the rows its
        // content type fills.
        findViewById<TextView>(R.id.ins_author).visibility = View.GONE
        findViewById<TextView>(R.id.ins_source).visibility = View.GONE
        findViewById<TextView>(R.id.ins_reference).visibility = View.GONE
        // Sizes are base sp values scaled through AppRun.calculateFontSize, so a user font setting
        // affects every row the same way.
        findViewById<TextView>(R.id.ins_title).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                            AppRun.calculateFontSize(24f))
        findViewById<TextView>(R.id.ins_author).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                            AppRun.calculateFontSize(16f))
        // The interline value is a dp amount turned into pixels with the application's display
        // metrics and passed as extra spacing with a multiplier of 1.
        findViewById<TextView>(R.id.ins_author).setLineSpacing(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            AppRun.calculateInterlineSize(8f),
            Application.instance.getResources().getDisplayMetrics()), 1f)
        findViewById<TextView>(R.id.ins_source).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                            AppRun.calculateFontSize(16f))
        findViewById<TextView>(R.id.ins_reference).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                            AppRun.calculateFontSize(16f))

        findViewById<WebView>(R.id.wv_ins_desc).getSettings().setJavaScriptEnabled(true)
        findViewById<WebView>(R.id.wv_ins_desc).setWebChromeClient(object: WebChromeClient() {
            // Grants every requested resource except video and audio capture. For example, a
            // request for video capture plus protected media ID is granted only the protected
            // media ID. A request for microphone alone leaves nothing allowed, so it is denied.
            // Below Android M the request is neither granted nor denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val allowed = request.getResources().filter {
                        it != PermissionRequest.RESOURCE_VIDEO_CAPTURE &&
                            it != PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    }
                    if (allowed.isNotEmpty()) {
                        request.grant(allowed.toTypedArray())
                    } else {
                        request.deny()
                    }
                }
            }
        })

        // Transparent so the layout's own background shows behind the HTML body.
        findViewById<WebView>(R.id.wv_ins_desc)?.setBackgroundColor(Color.TRANSPARENT);

        // Extras are checked in this order and the first non-null one wins. If none is present,
        // the screen keeps the hidden defaults and the action bar title is not changed.
        if (intent.getSerializableExtra("quote") != null) {
            actionBarTitle.text = resources.getString(R.string.quote)
            loadQuote(context)
        }else if (intent.getSerializableExtra("knowhy") != null) {
            actionBarTitle.text = resources.getString(R.string.knowhy)
            loadKnoWhy(context)
        }else if (intent.getSerializableExtra("qa") != null) {
            actionBarTitle.text = resources.getString(R.string.query)
            loadQA(context)
        }else if (intent.getSerializableExtra("pgpinsightPost") != null) {
            actionBarTitle.text = resources.getString(R.string.insights)
            loadPGPinsightPost(context)
        }
    }




    /**
     * Fills the screen from a QA extra: the question becomes the title and the answer becomes the
     * WebView body. No WebViewClient is installed, so link routing from the other loaders does not
     * apply here.
     */
    private fun loadQA(context: Context) {

        findViewById<LinearLayout>(R.id.layout_title).setBackgroundColor(Color.TRANSPARENT)
        val qa = intent.getSerializableExtra("qa") as QA

        // Two bundles with the same pattern as the other loaders: this one goes to selectContent
        // with the referrer "search"; the lowercase one below goes to the screen event with the
        // referrer "study".
        var Extras = Bundle()
        Extras.putString("ITEM_REFERRER", "search")
        FirebaseEvent.selectContent(Extras, qa.id, qa.question, "qas")
        // screen analytics
        var extras = Bundle()
        extras.putInt("object_id", qa.id)
        extras.putString("object_name", qa.question.trim().toString())
        extras.putString("object_type", "qas")
        extras.putString("object_referrer", "study")

        FirebaseEvent.currentScreen(this, "QA "+ qa.question, "QA", extras)


        // The question may carry markup, so it is parsed with Html.fromHtml rather than set as
        // plain text.
        findViewById<TextView>(R.id.ins_title).setText(Html.fromHtml(qa.question));

        findViewById<WebView>(R.id.wv_ins_desc)?.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.knoWhy(qa.answer, context as AppCompatActivity), "text/html", "utf-8", null);


        findViewById<TextView>(R.id.ins_reference)?.visibility = View.VISIBLE
        // The reference gets a localized label with a line break before the value; both go through
        // Html.fromHtml so markup in the reference is rendered.
        findViewById<TextView>(R.id.ins_reference)
            .setText(
                Html.fromHtml(Application.instance.resources.getString(R.string.verse_reference) + "<br>" + qa.reference)
            )

    }



    /**
     * Fills the screen from a KnoWhy extra. The image URL is cut out of img_original by a regex,
     * and body links are split between an in-app verse popup and an external viewer.
     */
    private fun loadKnoWhy(context: Context) {
        val knowhy = intent.getSerializableExtra("knowhy") as KnoWhy
        val imgAddress = knowhy.img_original
        // Matches http, https or www, an optional slash, then a run of non-space characters that
        // must end with a double quote. For a value like src="<url>" alt="x", the match is <url>
        // plus its closing quote. The space stops the run, and dropLast(1) later removes the
        // quote.
        val pattern =  "(http|https|www)\\/?\\S+\""
        // Null when img_original holds no such run. The image is then hidden, and the !! in the
        // Glide call below throws into its catch, so nothing loads.
        val regularExpression = Regex(pattern).find(imgAddress);

        var Extras = Bundle()
        Extras.putString("ITEM_REFERRER", "search")
        FirebaseEvent.selectContent(Extras, knowhy.id, knowhy.title, "knowhys")
        // screen analytics
        var extras = Bundle()
        extras.putInt("object_id", knowhy.id)
        extras.putString("object_name", knowhy.title)
        extras.putString("object_type", "knowhys")
        extras.putString("object_referrer", "study")

        // The screen name uses the KnoWhy number rather than its title.
        FirebaseEvent.currentScreen(this, "Knowhy #"+ knowhy.number, "KnowhyView", extras)

        // the image is shown only when its address contains a link

        findViewById<TextView>(R.id.ins_author).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ins_image).visibility = if (regularExpression != null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.ins_author).setText(knowhy.scripture_quote)
        val html = HtmlPrepare.knoWhy(knowhy.full_html, context as AppCompatActivity)
        findViewById<WebView>(R.id.wv_ins_desc)?.loadDataWithBaseURL("file:///android_res/", html, "text/html", "utf-8", null);

        findViewById<WebView>(R.id.wv_ins_desc)?.setWebViewClient(object : WebViewClient() {
            // Always returns true, so the WebView never navigates on its own; every clicked link
            // is handled here.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                if (url?.contains("app://",false)!!) {

                    // The returned map must hold "verses", "sverse" and "reference" with these
                    // exact types, or the casts throw.
                    val link = AppRun.prepareInternalHashLinkForModal(url)
                    var verses = link["verses"] as ArrayList<Verse>
                    var sverse = link["sverse"] as Int
                    var reference = link["reference"] as String

                    // An empty verse list means the link is consumed with no visible effect.
                    if(verses.size > 0) {

                        VerseWindow(
                            context,
                            R.layout.template_modal_search_verse,
                            window.decorView.findViewById(android.R.id.content),
                            sverse,
                            reference,
                            verses,
                            {
                                finish()
                                AppRun.setPreferenceString("verseReferrer", "popup")
                                val i = Intent(Intent.ACTION_VIEW)
                                i.data = Uri.parse(url)
                                context.startActivity(i)
                            },
                        )
                    }
                } else {
                    // Other links are logged with the KnoWhy id and title and handed to an
                    // external app; the link is simply ignored when no app can open it.
                    val externalUrl = Uri.parse(url)
                    val i = Intent(Intent.ACTION_VIEW, externalUrl)
                    FirebaseEvent.externalUrl(externalUrl, "knowhy", knowhy.id.toString(), knowhy.title)
                    try {
                        startActivity(i)
                    } catch (e: ActivityNotFoundException) {}
                }
                return true
            }
        })




        findViewById<TextView>(R.id.ins_title).setText(Html.fromHtml(knowhy.title));
        findViewById<ImageView>(R.id.ins_image).setOnClickListener {
            // The popup gets the regex match without its trailing quote. The image is only
            // visible, and so only clickable, when a match exists.
            PhotoFullWindow(
                context,
                R.layout.template_popup_photo_full,
                window.decorView.rootView,
                regularExpression!!.value.dropLast(1)

            )
        }

        // The button is hidden first so it is visible only when a PDF URL exists; an empty string
        // counts as absent.
        findViewById<Button>(R.id.modal_pdf).visibility = View.GONE
        if (knowhy.pdf_url != "") {
            findViewById<Button>(R.id.modal_pdf).visibility = View.VISIBLE;
            findViewById<Button>(R.id.modal_pdf).setOnClickListener {
                PdfFullWindow(
                    context,
                    R.layout.template_popup_pdf_full,
                    window.decorView.rootView,
                    knowhy.pdf_url
                )
            }
        }

        findViewById<Button>(R.id.modal_video).visibility = View.GONE
        if (knowhy.youtube_url != "") {
            findViewById<Button>(R.id.modal_video).visibility = View.VISIBLE;
            findViewById<Button>(R.id.modal_video).setOnClickListener {
                // The YouTube id is taken from the stored URL before the player popup opens.
                YoutubeFullWindowTimeMarker(
                    context,
                    R.layout.template_popup_youtube_full2,
                    window.decorView.rootView,
                    AppRun.getYoutubeIdFromUrlString(knowhy.youtube_url),
                    null,
                    null,
                    {},
                )
            }
        }

        // The screen's pixel width is measured so Glide can be given it as the target width.
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Errors thrown while building the request are swallowed, including the missing-match case
        // and OutOfMemoryError, and the image view is left as is.
        try {
            Glide.with(Application.instance.baseContext)
                .load(regularExpression!!.value.dropLast(1))
                .centerInside()
                .placeholder(R.drawable.image_loading_outline)
                .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                .into(findViewById<ImageView>(R.id.ins_image))
        }catch (e: java.lang.Exception) {

        }catch (e: OutOfMemoryError) {
        }
    }



    /**
     * Fills the screen from an insight post. It differs from the KnoWhy flow in these ways:
     * img_original is used directly as the image URL, and the image is always shown. The screen
     * name is the author. Optional URLs treat the literal text "null" like an empty one, and an
     * extra web button opens the post's page.
     */
    private fun loadPGPinsightPost(context: Context) {

        val pgpinsightPost = intent.getSerializableExtra("pgpinsightPost") as PGPinsightPost
        val imgAddress = pgpinsightPost.img_original
        val pattern =  "(http|https|www)\\/?\\S+\""
        Regex(pattern)

        var Extras = Bundle()
        Extras.putString("ITEM_REFERRER", "search")
        FirebaseEvent.selectContent(Extras, pgpinsightPost.id, pgpinsightPost.title, "pgpcinsights")
        // screen analytics
        var extras = Bundle()
        extras.putInt("object_id", pgpinsightPost.id)
        extras.putString("object_name", pgpinsightPost.title)
        extras.putString("object_type", "pgpcinsights")
        extras.putString("object_referrer", "study")

        FirebaseEvent.currentScreen(this, pgpinsightPost.author, "Insights", extras)

        findViewById<TextView>(R.id.ins_author).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ins_image).visibility = View.VISIBLE
        findViewById<TextView>(R.id.ins_author).setText(pgpinsightPost.scripture_quote)
        val html = HtmlPrepare.knoWhy(pgpinsightPost.full_html, context as AppCompatActivity)
        findViewById<WebView>(R.id.wv_ins_desc)?.loadDataWithBaseURL("file:///android_res/", html, "text/html", "utf-8", null);

        findViewById<WebView>(R.id.wv_ins_desc)?.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                if (url?.contains("app://",false)!!) {

                    val link = AppRun.prepareInternalHashLinkForModal(url)
                    var verses = link["verses"] as ArrayList<Verse>
                    var sverse = link["sverse"] as Int
                    var reference = link["reference"] as String

                    if(verses.size > 0) {

                        VerseWindow(
                            context,
                            R.layout.template_modal_search_verse,
                            window.decorView.findViewById(android.R.id.content),
                            sverse,
                            reference,
                            verses,
                            {
                                finish()
                                AppRun.setPreferenceString("verseReferrer", "popup")
                                val i = Intent(Intent.ACTION_VIEW)
                                i.data = Uri.parse(url)
                                context.startActivity(i)
                            },
                        )
                    }
                } else {
                    val externalUrl = Uri.parse(url)
                    val i = Intent(Intent.ACTION_VIEW, externalUrl)
                    FirebaseEvent.externalUrl(externalUrl, "pgpcinsights", pgpinsightPost.id.toString(), pgpinsightPost.title)
                    startActivity(i)
                }
                return true
            }
        })




        findViewById<TextView>(R.id.ins_title).setText(Html.fromHtml(pgpinsightPost.title));
        findViewById<ImageView>(R.id.ins_image).setOnClickListener {
            PhotoFullWindow(
                context,
                R.layout.template_popup_photo_full,
                window.decorView.rootView,
                pgpinsightPost.img_original

            )
        }

        findViewById<Button>(R.id.modal_pdf).visibility = View.GONE
        // A URL stored as the text "null" is treated as missing, the same as an empty string.
        if (pgpinsightPost.pdf_url != "" && pgpinsightPost.pdf_url != "null") {
            findViewById<Button>(R.id.modal_pdf).visibility = View.VISIBLE;
            findViewById<Button>(R.id.modal_pdf).setOnClickListener {
                PdfFullWindow(
                    context,
                    R.layout.template_popup_pdf_full,
                    window.decorView.rootView,
                    pgpinsightPost.pdf_url
                )
            }
        }

        findViewById<Button>(R.id.modal_video).visibility = View.GONE
        if (pgpinsightPost.youtube_url != "" && pgpinsightPost.youtube_url != "null") {
            findViewById<Button>(R.id.modal_video).visibility = View.VISIBLE;
            findViewById<Button>(R.id.modal_video).setOnClickListener {
                YoutubeFullWindowTimeMarker(
                    context,
                    R.layout.template_popup_youtube_full2,
                    window.decorView.rootView,
                    AppRun.getYoutubeIdFromUrlString(pgpinsightPost.youtube_url),
                    null,
                    null,
                    {},
                )
            }
        }


        findViewById<Button>(R.id.web).visibility = View.GONE
        // The web button is shown only for a real post URL; clicking it logs the external URL
        // event and opens the page with ACTION_VIEW.
        if (pgpinsightPost.url != "" && pgpinsightPost.url != "null") {
            findViewById<Button>(R.id.web).visibility = View.VISIBLE;
            findViewById<Button>(R.id.web).setOnClickListener {

                val externalUrl = Uri.parse(pgpinsightPost.url)
                val i = Intent(Intent.ACTION_VIEW, externalUrl)
                FirebaseEvent.externalUrl(externalUrl, "pgpcinsights", pgpinsightPost.id.toString(), pgpinsightPost.title)
                context.startActivity(i)
            }
        }


        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Same width override and swallowed failures as the KnoWhy image, but loading img_original
        // as given.
        try {
            Glide.with(Application.instance.baseContext)
                .load(pgpinsightPost.img_original)
                .centerInside()
                .placeholder(R.drawable.image_loading_outline)
                .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                .into(findViewById<ImageView>(R.id.ins_image))
        }catch (e: java.lang.Exception) {

        }catch (e: OutOfMemoryError) {
        }
    }

    /**
     * Fills the screen from a Quote extra. The trimmed title is shown as plain text, the HTML is
     * shown in the WebView, and a source row links to the quote's URL when that URL is valid.
     */
    private fun loadQuote(context: Context) {

        findViewById<LinearLayout>(R.id.layout_title).setBackgroundColor(Color.TRANSPARENT)
        val quote = intent.getSerializableExtra("quote") as Quote

        // The title is set as plain text, unlike the other loaders, which parse the title as HTML.
        findViewById<TextView>(R.id.ins_title).setText(quote.title.trim().toString());

        // content analytics
        var Extras = Bundle()
        Extras.putString("ITEM_REFERRER", "search")
        FirebaseEvent.selectContent(Extras, quote.id, quote.title.trim().toString(), "quotes")

        // screen analytics
        var extras = Bundle()
        extras.putInt("object_id", quote.id)
        extras.putString("object_name", quote.title.trim().toString())
        extras.putString("object_type", "quotes")
        extras.putString("object_referrer", "study")
        FirebaseEvent.currentScreen(this, "Quote "+quote.title.trim().toString(), "Quote", extras)


        findViewById<WebView>(R.id.wv_ins_desc)?.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.knoWhy(quote.html, context as AppCompatActivity), "text/html", "utf-8", null);

        findViewById<TextView>(R.id.ins_source)?.visibility = View.VISIBLE
        // URLUtil.isValidUrl checks only the URL prefix against known schemes. A passing URL gets
        // a link with the citation stripped of tags; any other value shows the label followed
        // directly by the raw citation, with no line break.
        if (URLUtil.isValidUrl(quote.url)) {
            val url = Application.instance.resources.getString(R.string.source) + "<br/><a href=\"" + quote.url + "\"> " + removeHtmlTags(quote.citation) + " </a> "
            findViewById<TextView>(R.id.ins_source).setText(Html.fromHtml(url));

            // The click listener on the whole row opens the URL; the anchor in the text is only
            // for display. Any failure to start the viewer is ignored.
            findViewById<TextView>(R.id.ins_source)?.setOnClickListener {
                try {
                    val externalUrl = Intent(Intent.ACTION_VIEW)
                    externalUrl.data = Uri.parse(quote.url)
                    FirebaseEvent.externalUrl(Uri.parse(quote.url), "quotes", quote.id.toString(), quote.title)
                    startActivity(externalUrl)
                }catch (e: Exception) {}
            }
        } else {
            findViewById<TextView>(R.id.ins_source).setText(
                Html.fromHtml(
                    Application.instance.resources.getString(R.string.source) + quote.citation.trim().toString()
                )
            );
        }

        findViewById<TextView>(R.id.ins_reference)?.visibility = View.VISIBLE
        // Same labelled reference row as the Q&A screen.
        findViewById<TextView>(R.id.ins_reference)
            .setText(
                Html.fromHtml(Application.instance.resources.getString(R.string.verse_reference) + "<br>" + quote.reference)
            )
    }



    /**
     * Makes the action bar's up arrow act like the back key instead of navigating to a parent
     * activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }

    /**
     * Every close, including the one from the verse popup callback, plays the slide-in-left and
     * slide-out-right animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

}
