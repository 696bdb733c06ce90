/*
 * Plays a video in a full-screen popup with a close button, building and showing everything from
 * the constructor. The activity's decor view is switched to immersive full-screen before showing,
 * and both the close button and a failed show undo this by clearing the flags and releasing the
 * player. The context must be an Activity for those casts.
 */
package com.melvarix.scriptureplus.modal

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.melvarix.scriptureplus.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class YoutubeFullWindow(ctx: Context, layout: Int, v:View, youtubeUrl:String) {
    init{
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(layout, null)
        // create the popup window
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        val mPopupWindow = PopupWindow(contentView, width, height)

        val youtubePlayerView = contentView.findViewById<YouTubePlayerView>(R.id.youtube_player_view)

        // Restores normal system UI, releases the player, then dismisses; within this class, only
        // this listener and the failed-show branch release the player.
        contentView.findViewById<TextView>(R.id.modal_view_close).setOnClickListener {
            (ctx as Activity).window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

            youtubePlayerView.release()
            mPopupWindow.dismiss()
        }
        mPopupWindow.animationStyle = R.style.popup_window_animation

        val options = IFramePlayerOptions.Builder()
            .controls(1)
            .origin("https://app.example").build()
        // Automatic initialization is turned off so the explicit initialize call below, with the
        // custom player options, sets up the player.
        youtubePlayerView.enableAutomaticInitialization = false
        youtubePlayerView.initialize(object : AbstractYouTubePlayerListener() {
            // The video is loaded only once the player reports ready, starting at 0 seconds.
            override fun onReady(youTubePlayer: YouTubePlayer) {
                youTubePlayer.loadVideo(youtubeUrl, 0f)
            }
        }, options);
        (ctx as Activity).window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // show the popup window
        try {
            // The immersive flags were set just before this; if showing fails, they are cleared
            // and the player is released below.
            mPopupWindow?.showAtLocation(
                v,
                Gravity.CENTER,
                0,
                0
            )
        }catch (_:Exception){
            (ctx as Activity).window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            youtubePlayerView.release()
        }

    }
}
