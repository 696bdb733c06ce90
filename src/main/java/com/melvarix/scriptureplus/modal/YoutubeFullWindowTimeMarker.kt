/*
 * Plays a YouTube video full screen in a popup window by loading an HTML page that uses the
 * YouTube IFrame API into a WebView. All setup happens in the constructor. It inflates the layout,
 * hides the system bars and wires a close button that fades out after five seconds without a
 * touch. It also turns start_at and duration into player start and end values, loads the page and
 * shows the popup over v. If the player reports an error through the JavaScript bridge, the popup
 * closes and the video's watch URL is opened with an ACTION_VIEW intent. ctx must be an Activity,
 * because both the constructor and close() cast it.
 */
package com.melvarix.scriptureplus.modal

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupWindow
import android.widget.TextView

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.commons.AppRun

/**
 * youtubeUrl is used as a video id: it is put into the player's videoId and appended to a watch?v=
 * URL.
 */
class YoutubeFullWindowTimeMarker(
    var ctx: Context,
    layout: Int,
    v: View,
    var youtubeUrl: String,
    start_at: String?,
    duration: Int?,
    var onCloseModal: () -> Unit)
{

    companion object {
        /**
         * Base URL handed to loadDataWithBaseURL, giving the inline page this origin.
         */
        private const val BASE_URL = "https://com.melvarix.scriptureplus/"
        /**
         * Name under which the bridge object is exposed to the page; the injected function calls
         * it by this name.
         */
        private const val JAVASCRIPT_OBJ = "javascript_obj"
    }

    /**
     * The page sets window.androidObj to an empty function, so textToAndroid exists only after
     * this runs. It runs from onPageFinished, after the page script has executed.
     */
    private fun injectJavaScriptFunction() {
        youtubeWebView.loadUrl("javascript: " +
                "window.androidObj.textToAndroid = function(message) { " +
                "$JAVASCRIPT_OBJ.textFromWeb(message) " +
                "}")
    }

    /**
     * Main-thread handler for the hide timer of the close button; removeCallbacksAndMessages(null)
     * clears every pending hide.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var youtubeWebView: WebView
    var mPopupWindow: PopupWindow

    /**
     * Fades alpha to fl over 300 ms, then sets visibility when the fade ends, so an invisible
     * button stops taking clicks only after fading out.
     */
    private fun animateShow(view: TextView, fl: Float, visibility: Int) {
        view.animate()
            .alpha(fl)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    view.visibility = visibility
                }
            })
    }

    init {
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(layout, null)
        // MATCH_PARENT on both axes makes the popup cover the whole window.
        mPopupWindow = PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // hide Toolbar and fit Youtube in screen size
        (ctx as Activity).window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        youtubeWebView = customView.findViewById(R.id.youtube_web_view)

        // Any touch on the video shows the close button again and restarts its five-second hide
        // timer.
        youtubeWebView.setOnTouchListener { _, _ ->
            customView.findViewById<TextView>(R.id.modal_view_close)
                .let { modalViewClose ->
                    animateShow(modalViewClose, 1f, View.VISIBLE)
                    // Cancelling the old hide first restarts the countdown: a touch at 4 s moves
                    // the hide from 5 s to 9 s.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({
                        customView.findViewById<TextView>(R.id.modal_view_close)
                            .let { animateShow(it, 0f, View.INVISIBLE) }
                    }, 5000)
                    // Returning false lets the WebView still handle the touch, so player controls
                    // keep working.
                    return@setOnTouchListener false
                }
        }


        // Hides the button five seconds after opening even if the user never touches the video.
        handler.postDelayed({
            customView.findViewById<TextView>(R.id.modal_view_close)
                .let {
                    animateShow(it, 0f, View.INVISIBLE)
                }
        }, 5000)

        customView.findViewById<TextView>(R.id.modal_view_close).setOnClickListener {
            close()
        }

        mPopupWindow.animationStyle = R.style.popup_window_animation

        // Registered before the page loads so the injected function can reach textFromWeb.
        youtubeWebView.addJavascriptInterface(JavaScriptInterface(), JAVASCRIPT_OBJ)

        youtubeWebView.webViewClient = object : WebViewClient () {
            override fun onPageFinished(view: WebView, url: String) {
                injectJavaScriptFunction()
            }
            // Returning true keeps the WebView from navigating to any link or redirect away from
            // the loaded page.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return true
            }
        }

        youtubeWebView.setBackgroundColor(Color.TRANSPARENT)
        youtubeWebView.settings.javaScriptEnabled = true
        youtubeWebView.settings.loadWithOverviewMode = true
        youtubeWebView.settings.useWideViewPort = true
        youtubeWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        youtubeWebView.webChromeClient = WebChromeClient()
        // Lets onPlayerReady call playVideo and start playback without a tap.
        youtubeWebView.settings.mediaPlaybackRequiresUserGesture = false

        // Empty strings leave start and end out of playerVars; timeInt stays 0 when no start is
        // given.
        var stringStart = ""
        var stringEnd = ""
        var timeInt = 0

        // start_at is "hh:mm:ss"
        start_at?.takeIf { s -> s.isNotEmpty() }.let {
            // Expects exactly three numeric parts; fewer parts or non-digits throw. Example:
            // "01:02:03" gives 3600 + 120 + 3 = 3723, so stringStart is "start:3723,".
            if (!it.isNullOrEmpty())
                it.split(":").let { td ->
                    timeInt = (td[0].toInt() * 3600) + (td[1].toInt() * 60) + (td[2].toInt())
                    stringStart = "start:$timeInt,"
                }
        }

        duration?.takeIf { i -> i >  0 }.let { dur ->
            if (dur != null)
                // The end is absolute, start plus duration: 3723 + 60 gives "end:3783,". Without a
                // start it equals the duration, and a duration of zero or less is omitted.
                stringEnd = "end:${timeInt + dur},"
        }

        // The page loads the IFrame API, builds a player that fills the page and autoplays when
        // ready. On a player error it waits 1.5 s and calls textToAndroid, which reaches the app
        // only after injection.
        youtubeWebView.loadDataWithBaseURL(
            BASE_URL,
            """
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
                     videoId: '$youtubeUrl',
                     height: '100%',
                     width: '100%',
                     events: {
                       'onReady': onPlayerReady,
                       'onStateChange': onPlayerStateChange,
                       'onError': onError
                     },
                     playerVars: {
                           $stringStart
                           $stringEnd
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
       """.trimIndent(), "text/html", "utf-8", null
        )

        // If the popup cannot be shown, close() restores the system bars and still calls
        // onCloseModal.
        try {
            mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0)
        } catch (e: WindowManager.BadTokenException) {
            close()
            e.printStackTrace()

        } catch (e: Exception) {
            e.printStackTrace()
            close()

        }
        // Runs half a second after setup on the main thread, whether or not the popup was shown.
        Handler(Looper.getMainLooper()).postDelayed( {
            AppRun.verifyInternetConnection()
        }, 500)
    }

    /**
     * Undoes the constructor's setup: restores the system bars, unloads the player page so
     * playback stops, removes the bridge, dismisses the popup and then notifies the caller.
     */
    fun close() {
        (ctx as Activity).window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        youtubeWebView.loadUrl("about:blank")
        youtubeWebView.removeJavascriptInterface(JAVASCRIPT_OBJ)
        mPopupWindow.dismiss();
        onCloseModal()
    }

    /**
     * Inner class so it can use ctx, youtubeUrl and close(); the message text it receives is
     * ignored.
     */
    private inner class JavaScriptInterface {

        // called from the page when the player fails; opens the video outside the app
        @JavascriptInterface
        fun textFromWeb(message : String) {
            (ctx as Activity).runOnUiThread {
                // Bridge methods are called off the UI thread, hence runOnUiThread. The modal
                // closes before the external view is launched, and a failure to start that
                // activity is swallowed.
                close()
                try {
                    val uri = "https://www.youtube.com/watch?v=$youtubeUrl"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    (ctx as Activity).startActivity(intent)

                } catch (ex: Exception) {}
            }
        }
    }
}
