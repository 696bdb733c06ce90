/*
 * Shows terms-and-conditions text, fetched from a remote snippet service, inside a WebView.
 * onCreate first gives WebView a per-process data directory suffix when needed, then inflates the
 * layout and asks getSnippet for the "terms" snippet. getSnippet enables JavaScript, shows a
 * progress HUD and passes two callbacks to SnippetsService. On success the snippet HTML plus a
 * footer is loaded into the WebView. On failure an error dialog appears after a short delay, and
 * pressing its button finishes the activity.
 */
package com.melvarix.scriptureplus

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.service.SnippetsService

class AboutTermsAndConditionsV2Activity : ApplicationAppCompatActivityWithActionBar() {

    var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The suffix is set only on API 28 and later, and only when the process name differs
            // from the package name. It must run before any WebView exists in the process, which
            // is why it comes before setContentView. Any exception is ignored and the screen still
            // loads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName = AppRun.getProcessName(this)
                if (processName != null && processName != "com.melvarix.scriptureplus") WebView.setDataDirectorySuffix(
                    processName
                )
            }
        } catch (ignore: Exception) {
        }
        setContentView(R.layout.activity_about_terms_and_conditions_v2)

        actionBarTitle.text = resources.getString(R.string.terms_adn_conditions)

        webView = findViewById(R.id.webView)

        webView?.setBackgroundColor(0x000000)

        getSnippet("terms")
    }

    private fun getSnippet(snippetCode: String) {
        webView?.settings?.javaScriptEnabled = true
        // Every resource a page requests, such as camera or microphone, is granted without asking
        // the user.
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    request.grant(request.resources)
                }
            }
        }

        // Init SVProgressHUD
        val hud = com.melvarix.scriptureplus.commons.CustomSVProgressHUD(this)
        hud.showWithMaskType(com.melvarix.scriptureplus.commons.SVProgressHUD.SVProgressHUDMaskType.None)
        SnippetsService.getSnippet(snippetCode,
            { s ->
                val newElement = """
                <div class="footer">
                    <hr>
                    """ + resources.getString(R.string.app_name) + " - " + resources.getString(R.string.terms_adn_conditions) + """
                    <br>
                </div>
                """
                webView?.loadDataWithBaseURL(
                    "file:///android_res/",
                    HtmlPrepare.snippet(s.description + newElement, this),
                    "text/html",
                    "utf-8",
                    null
                )
                hud.dismiss()
            },
            {
                hud.dismiss()
                val mainHandler = Handler(Looper.getMainLooper())
                // The dialog waits 500 ms after the HUD is dismissed. It is skipped if the
                // activity is finishing or destroyed by then, because a dialog cannot be shown on
                // a window that is gone.
                mainHandler.postDelayed({
                    if (isFinishing || isDestroyed) return@postDelayed
                    val errorMSG = resources.getString(R.string.genericError)
                    val dlg = CustomAlert(this, "Error", errorMSG)
                    val btnContinue = Application.instance.resources.getString(R.string.continuar)
                    dlg.setButtonOK(btnContinue) {
                        finish()
                    }
                    dlg.show()
                }, 500)
            })

    }

    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "About Terms And Conditions View", "AboutTermsAndConditionsView", null)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onSupportNavigateUp(): Boolean {
        this.finish()

        return super.onSupportNavigateUp()
    }
}
