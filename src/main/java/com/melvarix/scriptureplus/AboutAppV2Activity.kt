/*
 * Shows the about text as HTML in a WebView, fetched from SnippetsService under the code "about",
 * followed by a version line and a donate button. onCreate sets the WebView data-directory suffix
 * before inflating the layout. getSnippet then configures the WebView, shows a progress HUD and
 * starts the request. On success the HTML is loaded and the version line and donate button are
 * wired up and revealed. On failure an alert offers to close the screen. The HUD is dismissed in
 * both cases.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.newrelic.agent.android.instrumentation.Trace
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.service.SnippetsService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * This activity gets the about content from a webService and shows it as one html in a
 * webView
 */
class AboutAppV2Activity : ApplicationAppCompatActivityWithActionBar() {

    /**
     * Nullable so every use goes through safe calls; it is assigned in onCreate once the layout is
     * inflated.
     */
    var webView: WebView? = null

    @Trace
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //web view suffix in case a new process is started to attached to this web view
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName = AppRun.getProcessName(this)
                if (processName != null) {
                    if ("com.melvarix.scriptureplus" != processName) {
                        WebView.setDataDirectorySuffix(processName)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
        }

        setContentView(R.layout.activity_about_app_v2)

        actionBarTitle.text = resources.getString(R.string.about_the_app)

        webView = findViewById<WebView>(R.id.webView)

        webView?.setBackgroundColor(Color.TRANSPARENT)

        getSnippet("about")

    }

    /**
     * Downlaod data from web and prepare to show it
     */
    private fun getSnippet(snippetCode: String) {

        // JavaScript is enabled before the snippet HTML is loaded, so scripts in it can run.
        webView?.settings?.javaScriptEnabled = true

        webView?.webChromeClient = object : WebChromeClient() {
            // Grants every requested resource except camera and microphone capture. For example, a
            // request for only video capture leaves nothing to grant, so it is denied. Below API
            // 23 this override neither grants nor denies.
            override fun onPermissionRequest(request: PermissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val allowed = request.resources.filter {
                        it != PermissionRequest.RESOURCE_VIDEO_CAPTURE &&
                                it != PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    }.toTypedArray()
                    if (allowed.isNotEmpty()) {
                        request.grant(allowed)
                    } else {
                        request.deny()
                    }
                }
            }
        }

        val svProgressHUD = CustomSVProgressHUD(this)
        svProgressHUD.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

        SnippetsService.getSnippet(snippetCode, { snippet ->

            webView?.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.snippet(snippet.description, this), "text/html", "utf-8", null)

            // Same version text as the static about screen: a fixed number followed by the current
            // date as day, short month and year.
            val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
            val strDate = sdf.format(Date())

            val txt_version_name = findViewById<TextView>(R.id.txt_version_name)
            txt_version_name.text = resources.getString(R.string.version) + " 1.1.0 - " + strDate

            val btn_donate = findViewById<Button>(R.id.btn_donate)
            // The donate handler is attached only after a successful load. It logs the link, then
            // opens it, and any exception from these steps is swallowed.
            btn_donate.setOnClickListener(View.OnClickListener {
                try {
                    val uriVideo = Uri.parse("https://charity.example/content/donate")
                    val intent = Intent(Intent.ACTION_VIEW, uriVideo)

                    //firebase events
                    FirebaseEvent.externalUrl(uriVideo, "donate", "donate", "donate")
                    FirebaseEvent.businessAction("donate")

                    startActivity(intent)
                } catch (e: Exception) {
                }
            })

            // The WebView appears immediately. The divider, version line and donate button appear
            // 300 ms later, posted on the main looper.
            webView?.visibility = View.VISIBLE

            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                findViewById<View>(R.id.view_version_name).visibility = View.VISIBLE
                txt_version_name.visibility = View.VISIBLE
                btn_donate.visibility = View.VISIBLE
            }, 300)


            // The HUD is dismissed once loading has been started, without waiting for the page to
            // finish rendering.
            svProgressHUD.dismiss()

        }, {
            svProgressHUD.dismiss()

            val handler = Handler(Looper.getMainLooper())
            // The alert is posted 500 ms after the HUD closes. If the activity is finishing or
            // destroyed by then, the check skips the dialog.
            handler.postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                val alert = CustomAlert(
                    this,
                    "Error",
                    resources.getString(R.string.genericError)
                )
                // Confirming the alert closes the screen, since there is no content to show.
                alert.setButtonOK(Application.instance.resources.getString(R.string.continuar)) {
                    finish()
                }
                alert.show()
            }, 500)
        })

    }

    /**
     * finish runs first so the reverse slide plays, and the superclass result is then returned.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    override fun onResume() {
        super.onResume()

        // Reported with the same screen names as the static about screen.
        FirebaseEvent.currentScreen(this, "About Donate View", "AboutDonateView", null)

    }

}
