/*
 * Posts one app notification that opens MainActivity when tapped. The constructor registers a
 * high-importance channel on Android O and later, then prepares one shared builder with the icon,
 * default priority and auto-cancel. Each send call puts the title, the expandable text and the tap
 * intent on that builder and posts it.
 */
package com.melvarix.scriptureplus.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.melvarix.scriptureplus.MainActivity
import com.melvarix.scriptureplus.R

class Notify(val ctx:Context) {

    /**
     * This string is the channel id and also the name users see in system settings, and the
     * builder is tied to it.
     */
    private val channel:String = "sPlusNotification"

    var builder: NotificationCompat.Builder? = null

    init {
        // Channels exist only from API 26, and older versions ignore the builder's channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val notChannel: NotificationChannel = NotificationChannel(
                channel,
                channel,
                NotificationManager.IMPORTANCE_HIGH
            )
            notChannel.description = "ScripturePlus Notifications"
            val nMan:NotificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMan.createNotificationChannel(notChannel)
        }

        builder = NotificationCompat.Builder(ctx,channel).apply {
            setSmallIcon(R.drawable.ic_reminder)
            priority = NotificationCompat.PRIORITY_DEFAULT
            setAutoCancel(true)
        }
    }

    fun send(title:String,text:String){
        val intent:Intent = Intent(ctx,MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            ctx,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        builder?.setStyle(NotificationCompat.BigTextStyle().bigText(text))?.setContentIntent(pendingIntent)?.setContentTitle(title)?.setContentText(text)
        with(NotificationManagerCompat.from(ctx)){
            // The id is fixed at 0, so each send replaces the notification already showing.
            notify(0,builder!!.build())
        }
    }

}
