/*
 * Schedules daily reminder alarms and turns them into notifications when they fire. setAlarm
 * stores each reminder as JSON in preferences in two places: under its own key
 * "reminder_<requestCode>" and inside an aggregate "reminders" object. It then registers a
 * repeating broadcast aimed back at this receiver. onReceive turns that broadcast into a Notify
 * notification. loadReminders re-registers every stored reminder, and cancelAlarm or
 * deleteAllReminders drop the stored entries and cancel the matching PendingIntent. The
 * requestCode links the stored key, the JSON entry and the PendingIntent.
 */
package com.melvarix.scriptureplus.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.notifications.Notify

import java.sql.Timestamp
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

class ReminderManager : BroadcastReceiver() {

    /**
     * Both fields are reassigned on every setAlarm or cancelAlarm call, so they only hold the last
     * ones used.
     */
    private var alarmMgr: AlarmManager? = null
    private lateinit var alarmIntent: PendingIntent

    /**
     * A missing dateStart extra reads as 0. Daily triggers that fire before dateStart are silent.
     * Any exception, such as a null context or a missing title, is swallowed and no notification
     * is shown.
     */
    override fun onReceive(ctx: Context?, intent: Intent?) {
        try {
            val actual = System.currentTimeMillis()
            val dateStart = intent?.getLongExtra("dateStart", 0)!!

            if (actual > dateStart) {
                val n = Notify(ctx!!)
                n.send(intent?.getStringExtra("title")!!, intent.getStringExtra("message")!!)
            }
        }
        catch (_: Exception) { }
    }

    /**
     * dateStart does not set the first trigger; hour and minute do. dateStart is only carried
     * along to gate onReceive.
     */
    fun setAlarm(ctx: Context, requestCode: Int, dateStart: Date, hour: Int, minute: Int, title: String, message: String) {
        try {
            FirebaseEvent.selectItem(arrayOf<Bundle>(), "set_reminder", "Set Reminder")

            val time = dateStart.time
            val json = JSONObject()
            json.put("requestCode", requestCode)
            json.put("hour", hour)
            json.put("minute", minute)
            json.put("title", title)
            json.put("message", message)
            json.put("dateStart", time)
            // The reminder is persisted before it is scheduled, so loadReminders can rebuild it
            // later.
            saveKey("reminder_$requestCode", json)

            alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(ctx, ReminderManager::class.java)
            intent.putExtra("title", title)
            intent.putExtra("message", message)
            intent.putExtra("dateStart", time)
            // The PendingIntent is keyed by requestCode. FLAG_UPDATE_CURRENT swaps in the new
            // extras when one already exists, so calling again with the same code updates the
            // reminder rather than adding a second one.
            alarmIntent = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // The first trigger is the next hour:minute to come, today or else tomorrow, and then
            // it repeats every day. For example, 08:30 means 08:30:00 local time. Seconds are not
            // reset.
            val calendar = Calendar.getInstance().apply {
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.MILLISECOND, 0)
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
            }

            // AlarmManager replaces any alarm already set for an equal PendingIntent, so
            // rescheduling one requestCode leaves a single daily alarm.
            alarmMgr?.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, alarmIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns an empty object when nothing is stored, so callers can iterate without a null check.
     */
    private fun getReminders(): JSONObject {
        val json = JSONObject()
        val ss = AppRun.getPreferenceString("reminders")
        if (!ss.isNullOrEmpty())
            return JSONObject(ss)
        return json
    }

    fun getReminder(key: String): JSONObject? {
        val ss = AppRun.getPreferenceString(key)
        if (!ss.isNullOrEmpty()) return JSONObject(ss)
        return null
    }

    /**
     * The same reminder is written twice, under its own key and inside the aggregate. An existing
     * requestCode is overwritten in both places.
     */
    private fun saveKey(key: String, element: JSONObject) {
        val json = getReminders()
        json.put(key, element)

        AppRun.setPreferenceString(key, element.toString())
        AppRun.setPreferenceString("reminders", json.toString())
    }

    private fun removeKey(key: String) {
        val json = getReminders()
        json.remove(key)

        AppRun.destroyPreference(key)
        AppRun.setPreferenceString("reminders", json.toString())
    }

    /**
     * This intent carries no extras. PendingIntent matching ignores extras, so the same receiver
     * and requestCode find the intent that setAlarm created.
     */
    fun cancelAlarm(ctx: Context, requestCode: Int) {
        removeKey("reminder_$requestCode")

        alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(ctx, ReminderManager::class.java)
        alarmIntent = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        if (alarmMgr != null) {
            alarmMgr?.cancel(alarmIntent)
        }
    }

    /**
     * Each setAlarm call rewrites the same stored entries and recomputes the first trigger from
     * hour and minute relative to now.
     */
    fun loadReminders(ctx: Context) {
        val reminders = getReminders()
        for(key in reminders.keys()) {
            val alarm = reminders.getJSONObject(key)
            val dateStart = Timestamp(alarm.getLong("dateStart"))
            val requestCode = alarm.getInt("requestCode")
            val date = Date(dateStart.time)
            val hour = alarm.getInt("hour")
            val minute = alarm.getInt("minute")
            val title = alarm.getString("title")
            val message = alarm.getString("message")
            setAlarm(ctx, requestCode, date, hour, minute, title, message)
        }
    }

    /**
     * The loop runs over a snapshot read once. Each cancelAlarm re-reads and rewrites the stored
     * aggregate, leaving this snapshot unchanged while it is iterated.
     */
    fun deleteAllReminders(ctx: Context) {
        val reminders = getReminders()
        for(key in reminders.keys()) {
            cancelAlarm(ctx, reminders.getJSONObject(key).getInt("requestCode"))
        }
    }

    companion object {
        const val PREFIX_NOTIFICATION_REQ_ID_RP = 9999
    }
}
