/*
 * Shows the credits text as HTML in a WebView, fetched from SnippetsService under the code
 * "credits". onCreate sets the WebView data-directory suffix before inflating the layout.
 * getSnippet then configures the WebView, shows a progress HUD and starts the request. On success
 * the HUD is dismissed and a footer with the app name and the credits title is appended to the
 * description. The result is then passed through HtmlPrepare.aboutCredits and loaded. On failure
 * an alert closes the screen once it is confirmed.
 */
package com.melvarix.scriptureplus

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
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

class AboutCreditsV2Activity : ApplicationAppCompatActivityWithActionBar() {

    /**
     * Nullable so every use goes through safe calls; it is assigned in onCreate after the layout
     * is inflated.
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

        setContentView(R.layout.activity_about_credits_v2)

        actionBarTitle.text = resources.getString(R.string.credits)

        webView = findViewById<WebView>(R.id.webView)

        webView?.setBackgroundColor(Color.TRANSPARENT)

        getSnippet("credits")

    }

    private fun getSnippet(snippetCode: String) {

        // Enabled before loading, so scripts in the credits HTML can run.
        webView?.settings?.javaScriptEnabled = true

        webView?.webChromeClient = object : WebChromeClient() {
            // Every requested resource except camera and microphone capture is granted. A request
            // for only those two is denied. Below API 23 the request is neither granted nor
            // denied.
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

            svProgressHUD.dismiss()

            // The footer is plain text inside a div, placed after a horizontal rule. It is added
            // to the raw description before HtmlPrepare.aboutCredits runs, so that step handles it
            // as part of the snippet.
            val sub = "\n" +
                    "                <div class=\"footer\">\n" +
                    "                    <hr>\n" +
                    "                    " + resources.getString(R.string.app_name) + " - " + resources.getString(R.string.credits) + "   \n" +
                    "                    <br>\n" +
                    "                </div>\n" +
                    "                "

            webView?.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.aboutCredits(snippet.description + sub, this)!!, "text/html", "utf-8", null)


        }, {
            svProgressHUD.dismiss()

            val handler = Handler(Looper.getMainLooper())
            // The alert is shown 500 ms after the HUD closes, and only if the activity is not
            // finishing or destroyed by then.
            handler.postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                val alert = CustomAlert(
                    this,
                    "Error",
                    resources.getString(R.string.genericError)
                )
                // Confirming the alert closes the screen, because nothing was loaded.
                alert.setButtonOK(Application.instance.resources.getString(R.string.continuar)) {
                    finish()
                }
                alert.show()
            }, 500)
        })
    }

    override fun onResume() {
        super.onResume()

        FirebaseEvent.currentScreen(this, "About Credits View", "AboutCreditsView", null)

    }

    /**
     * Plays the reverse of the slide used when this screen was opened.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * finish runs first so the reverse slide plays, and the superclass result is then returned.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

}
