/*
 * Shows the user guide: the snippet with code guide is fetched from SnippetsService and rendered
 * in a transparent WebView with a footer naming the app. Before the layout inflates the WebView, a
 * process-specific data directory suffix is set when running outside the main process on API 28
 * and up. A failed fetch shows an error alert whose button closes the screen. Each resume reports
 * a screen view to analytics.
 */
package com.melvarix.scriptureplus

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.service.SnippetsService

class HelpUserGuideV2Activity  : ApplicationAppCompatActivityWithActionBar() {

    var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Configura el sufijo para WebView antes de inicializarlo
        try {
            // The WebView data directory suffix can only be set before a WebView is first used in
            // the process, which is why this runs before setContentView. The main process keeps
            // the default directory, and any exception, such as one for a WebView already in use,
            // is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName = AppRun.getProcessName(this)
                if (processName != null && "com.melvarix.scriptureplus" != processName) {
                    WebView.setDataDirectorySuffix(processName)
                }
            }
        } catch (_: Exception) {
            // Ignorar error
        }

        setContentView(R.layout.activity_help_user_guide_v2)

        actionBarTitle.text = resources.getString(R.string.user_guide)

        // Ahora inicializa WebView después de configurar el sufijo
        webView = findViewById<WebView>(R.id.webView)
        // Fully transparent, so the activity background shows behind the page.
        webView?.setBackgroundColor(0x00000000)

        getSnippet("guide")
    }


    private fun getSnippet(code: String) {
        // JavaScript and the chrome client are set before the load call, so the snippet's scripts
        // and media requests are handled from the first load.
        webView?.settings?.javaScriptEnabled = true
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only protected-media access is granted: a request for that resource plus the
                    // camera gets just the protected-media part, and a request without it is
                    // denied.
                    val allowed = request.resources
                        .filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
                        .toTypedArray()
                    if (allowed.isNotEmpty()) {
                        request.grant(allowed)
                    } else {
                        request.deny()
                    }
                }
            }
        }
        val snp_svhud = CustomSVProgressHUD(this)
        snp_svhud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
        SnippetsService.getSnippet(code,
            { ss ->
                val htmlBlock =
                    """
                <div class="footer">
                    <hr>
                    ${resources.getString(R.string.app_name)} - ${resources.getString(R.string.user_guide)}
                    <br>
                </div>
                """

                // The android_res base URL lets relative references in the prepared HTML resolve
                // to the app's bundled resources; the HUD is dismissed only after the load call is
                // issued.
                webView?.loadDataWithBaseURL("file:///android_res/",
                    HtmlPrepare.snippet(ss.description + htmlBlock, this as AppCompatActivity),
                    "text/html",
                    "utf-8",
                    null
                )
                snp_svhud.dismiss()
            },
            {
                snp_svhud.dismiss()
                // The alert appears half a second later and is skipped if the activity has
                // meanwhile started finishing or been destroyed, so no alert is built on a closing
                // window.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (isFinishing || isDestroyed) return@postDelayed
                    val alert = CustomAlert(this, "Error", resources.getString(R.string.genericError))
                    // Confirming closes the guide, since there is nothing left to show.
                    alert.setButtonOK(Application.instance.resources.getString(R.string.continuar)) {
                        this@HelpUserGuideV2Activity.finish()
                    }
                    alert.show()
                },500)

            })
    }
    /**
     * Every close plays the slide animation, including the ones from the error alert and from Up.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this,"Help User Guide View", "HelpUserGuideView",null)
    }

    override fun onSupportNavigateUp(): Boolean {
        // finish runs first, so Up closes this screen whatever the base implementation returns.
        this.finish()
        return super.onSupportNavigateUp()
    }

}
