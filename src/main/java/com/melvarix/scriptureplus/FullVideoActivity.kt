/*
 * Plays a single YouTube video full-screen inside a WebView. The page HTML is built in place and
 * loads the YouTube iframe API, with the video id taken from the intent extra "video_id". Touching
 * the player shows a close label, which fades out again after 5 s without touches; that timer is
 * kept on the shared handler field. If the player reports an error, page JavaScript calls back
 * through a bridge object that is wired up after the page finishes loading. The callback closes
 * this screen and tries to open the watch URL in another app. close() blanks the page, removes the
 * bridge and finishes.
 */
package com.melvarix.scriptureplus

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivity
import com.melvarix.scriptureplus.commons.AppRun

class FullVideoActivity : ApplicationAppCompatActivity() {
    private var duration: Int? = null
    private var start_at: String? = null
    private lateinit var youtubeWebView: WebView
    /**
     * This single handler holds the pending auto-hide of the close label, so clearing it cancels
     * the timer.
     */
    private var handler = Handler(Looper.getMainLooper())
    private var youtubeUrl: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_popup_youtube_full2)

        this.window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        youtubeUrl = this.intent.getStringExtra("video_id")

        // With no video id, nothing is set up and the screen stays on the bare layout.
        if (!youtubeUrl.isNullOrEmpty()) {
            val activity = this
            youtubeWebView = findViewById(R.id.youtube_web_view)
            youtubeWebView.setOnTouchListener { _, _ ->
                animateShow(
                    findViewById(R.id.modal_view_close),
                    1F,
                    View.VISIBLE
                )
                // All pending posts are cleared first, so each touch restarts the 5 s countdown
                // instead of stacking hides.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    animateShow(
                        findViewById(R.id.modal_view_close),
                        0F,
                        View.INVISIBLE
                    )
                }, 5000)
                // Returning false leaves the touch unconsumed, so the WebView still receives it
                // and the player controls keep working.
                false
            }

            // The close label is hidden 5 s after opening even if the user never touches the
            // player.
            handler.postDelayed({
                animateShow(
                    findViewById(R.id.modal_view_close),
                    0F,
                    View.INVISIBLE
                )
            }, 5000)

            findViewById<TextView>(R.id.modal_view_close).setOnClickListener {
                activity.close()
            }

            youtubeWebView.addJavascriptInterface(JavaScriptInterface(), JAVASCRIPT_OBJ)

            youtubeWebView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // The page defines window.androidObj only as an empty stub, so the JavaScript
                    // onError handler can reach the native side only after this injection runs.
                    injectJavaScriptFunction()
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Returning true keeps the WebView from navigating anywhere after the initial
                    // page load.
                    return true
                }
            }

            youtubeWebView.setBackgroundColor(Color.TRANSPARENT)
            youtubeWebView.settings.javaScriptEnabled = true
            youtubeWebView.settings.loadWithOverviewMode = true
            youtubeWebView.settings.useWideViewPort = true
            youtubeWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            youtubeWebView.webChromeClient = WebChromeClient()
            // Without the gesture requirement, the playVideo() call in onPlayerReady can start
            // playback automatically.
            youtubeWebView.settings.mediaPlaybackRequiresUserGesture = false

            var startSeconds = 0
            var startString = ""
            var endString = ""

            if (!start_at.isNullOrEmpty()) {
                // The value is parsed as hours:minutes:seconds, so "01:02:03" gives 3600 + 120 + 3
                // = 3723 seconds. It needs exactly three numeric parts.
                val dates = start_at!!.split(":")
                startSeconds =
                    (Integer.parseInt(dates[0]) * 3600) + (Integer.parseInt(dates[1]) * 60) + Integer.parseInt(
                        dates[2]
                    )
                startString = "start:$startSeconds,"
            }

            if (duration != null && duration!! > 0) {
                // The end is absolute in the video: a start of 3723 and a duration of 60 produce
                // "end:3783,".
                endString = "end:" + (startSeconds + duration!!) + ","
            }

            // The video id is escaped by jsStringContent before it is placed in the quoted
            // JavaScript string. The start and end fragments carry their own trailing commas so
            // they can be left empty.
            val videoData = """
           <!DOCTYPE html>
           <html>
               <style type="text/css">
                   html, body {
                       height: 100%;
                       width: 100%;
                       margin: 0;
                       padding: 0;
                       background-color: #000000;
                       overflow: hidden;
                       position: fixed;
                   }
               </style>
             <body>
               <div id="player"></div>
               <script>

                 window.androidObj = function AndroidClass(){};

                 var tag = document.createElement('script');
                 tag.src = "https://www.youtube.com/iframe_api";
                 var firstScriptTag = document.getElementsByTagName('script')[0];
                 firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);
                 var player;
                 function onYouTubeIframeAPIReady() {
                   player = new YT.Player('player', {
                     videoId: '${jsStringContent(youtubeUrl.orEmpty())}',
                     height: '100%',
                     width: '100%',
                     events: {
                       'onReady': onPlayerReady,
                       'onStateChange': onPlayerStateChange,
                       'onError': onError
                     },
                     playerVars: {
                           $startString
                           $endString
                           listType:'playlist',
                           rel:0,
                           modestbranding:1,
                           controls:1,
                           //cc_load_policy:1,
                           //cc_lang_pref : 'ru',
                           showinfo:0
                         }
                   });
                 }
                 function onPlayerReady(event) { event.target.playVideo();}
                 function onPlayerStateChange(event) {}
                 function stopVideo() { player.stopVideo();}
                 function onError() {

                     setTimeout(function () {
                        window.androidObj.textToAndroid("ERROR On play Video");
                     }, 1500);

                   }
               </script>
             </body>
           </html>
       """.trimIndent()

            // The HTML is loaded from a string with BASE_URL as its base.
            youtubeWebView.loadDataWithBaseURL(
                BASE_URL,
                videoData,
                "text/html",
                "utf-8",
                null
            )

            Handler(Looper.getMainLooper()).postDelayed({
                AppRun.verifyInternetConnection()
            }, 500)
        }
    }

    private inner class JavaScriptInterface {
        @JavascriptInterface
        fun textFromWeb(message: String) {
            // Bridge calls arrive off the main thread, so closing the WebView and starting the
            // activity are moved onto the UI thread.
            runOnUiThread {
                close()
                try {
                    // The raw id is URI-encoded here, because jsStringContent's escaping applies
                    // only inside JavaScript.
                    val url =
                        "https://www.youtube.com/watch?v=" + Uri.encode(youtubeUrl.orEmpty())
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (ex: Exception) {
                    // No app can open the video; nothing else to do
                }
            }
        }
    }

    private fun jsStringContent(value: String): String {
        val sb = StringBuilder()
        for (c in value) {
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_') {
                sb.append(c)
            } else {
                sb.append("\\u").append(String.format("%04x", c.code))
            }
        }
        return sb.toString()
    }

    private fun injectJavaScriptFunction() {
        // Replaces the stub's textToAndroid with a function that forwards its message to the Java
        // object registered under JAVASCRIPT_OBJ.
        youtubeWebView.loadUrl(
            "javascript: " +
                    "window.androidObj.textToAndroid = function(message) { " +
                    JAVASCRIPT_OBJ + ".textFromWeb(message) " +
                    "}"
        )
    }

    private fun animateShow(view: TextView, alphaPosition: Float, visibility: Int) {
        // The alpha fades over 300 ms, and visibility is set only when the animation ends, so the
        // label stays in place while fading.
        view.animate().alpha(alphaPosition)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    view.visibility = visibility
                }
            })
    }

    fun close() {
        // Loading a blank page first stops playback before the bridge is removed and the activity
        // finishes.
        youtubeWebView.loadUrl("about:blank")
        youtubeWebView.removeJavascriptInterface(JAVASCRIPT_OBJ)
        finish()
    }

    companion object {
        private const val BASE_URL = "file:///android_res/"
        private const val JAVASCRIPT_OBJ = "javascript_obj"
    }
}
