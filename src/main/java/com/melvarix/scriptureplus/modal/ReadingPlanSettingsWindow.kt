/*
 * Shows a full-screen settings popup for one reading plan, where the user picks the plan's start
 * date and turns a reminder on or off at a chosen time. All of the work happens in the
 * constructor: it inflates the layout, fills in the current start date and any stored reminder,
 * wires the listeners and shows the window. The start date and a request code derived from the
 * plan id are shared state that the date picker, the time picker and checkAlarm read and change.
 * The chosen start date goes back to the caller only when the close button is tapped.
 */
package com.melvarix.scriptureplus.modal

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.alarms.ReminderManager
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.reading_plan.Plan

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ReadingPlanSettingsWindow(val ctx: Context, view: View, initialDate: String, private val plan: Plan?, callback: (startDate: String) -> Unit) {

    /**
     * The incoming date and the dates built by the date picker are both parsed with this pattern.
     */
    private val formatter1: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private var startDate: String = ""
    private var customView: View? = null
    private var requestCode: Int = 0

    init {
        val li: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        customView = li.inflate(R.layout.template_reading_plan_settings, null) as View?
        val pw = PopupWindow(customView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        startDate = initialDate

        customView?.findViewById<TextView>(R.id.startDateValue)?.run {
            // initialDate must be in yyyy-MM-dd form, because SimpleDateFormat.parse throws when
            // the text does not match.
            val startDateParsed = formatter1.parse(startDate)!!
            text = AppRun.formatStringDate(startDateParsed)
        }

        // Plan must be non-null here. The code is the plan id plus 9999, so plan 5 gives 10004.
        // That number names the stored reminder "reminder_10004" and identifies the alarm to set
        // or cancel.
        requestCode = plan!!.id + 9999
        val reminderManager = ReminderManager()
        val reminder = reminderManager.getReminder("reminder_" + requestCode.toString())
        // A stored reminder means one is already scheduled, so the switch starts on and shows its
        // saved hour and minute.
        if (reminder != null) {
            customView?.findViewById<Switch>(R.id.swt_reminder)?.isChecked = true
            val reminderStr = AppRun.formatStringTime(reminder.getInt("hour"), reminder.getInt("minute"))
            customView?.findViewById<TextView>(R.id.reminderTimeValue)?.text = reminderStr
            customView?.findViewById<TextView>(R.id.reminderTime)?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))
        }
        customView?.findViewById<Switch>(R.id.swt_reminder)?.setOnCheckedChangeListener { compoundButton, _ ->
            checkAlarm()
        }
        // The picker opens without waiting, so the switch is turned off and the alarm cancelled at
        // once. The old alarm was tied to the previous start date, and the user must switch the
        // reminder on again afterwards.
        customView?.findViewById<LinearLayout>(R.id.lyStartDate)?.setOnClickListener {
            showDatePickerDialog(ctx)
            val swtReminder: Switch? = customView?.findViewById(R.id.swt_reminder)
            swtReminder!!.isChecked = false
            checkAlarm()
        }

        customView?.findViewById<LinearLayout>(R.id.lyReminderTime)?.setOnClickListener {
            val swtReminder: Switch? = customView?.findViewById(R.id.swt_reminder)
            // The time can only be changed while the reminder switch is on.
            if (swtReminder!!.isChecked) {
                showTimePickerDialog(ctx)
            }
        }

        customView?.findViewById<TextView>(R.id.btn_close)?.setOnClickListener {
            callback(startDate)
            pw.dismiss()
        }
        try {
            pw.showAtLocation(view, Gravity.CENTER, 0, 0)
        }
        catch (_: Exception) {}
    }

    /**
     * Switching on only asks for a time, and the alarm is scheduled once a time is picked.
     * Switching off cancels the alarm under this plan's request code and resets the shown time to
     * placeholder dashes.
     */
    private fun checkAlarm() {
        val swtReminder: Switch? = customView?.findViewById(R.id.swt_reminder)
        if (swtReminder!!.isChecked) {
            // Create Time dialog
            customView?.findViewById<TextView>(R.id.reminderTime)?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))
            showTimePickerDialog(ctx)
        }
        else {
            val reminderManager = ReminderManager()
            reminderManager.cancelAlarm(ctx, requestCode)
            customView?.findViewById<TextView>(R.id.reminderTimeValue)?.text = "--:--"
            customView?.findViewById<TextView>(R.id.reminderTime)?.setTextColor(AppRun.resolveResourceCustom("ColorTextFontSoft"))
        }
    }

    private fun showDatePickerDialog(ctx: Context) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // The picker opens on today's date, not on the current start date. Its month is
        // zero-based, so index 2 becomes 3 in the stored string. Single digits are not
        // zero-padded, and formatter1 still parses them.
        val datePickerDialog = DatePickerDialog(ctx,  { _, i, i2, i3 ->
            val month = i2 + 1
            startDate = "$i-$month-$i3"
            customView?.findViewById<TextView>(R.id.startDateValue)?.run {
                val startDateParsed = formatter1.parse(startDate)!!
                text = AppRun.formatStringDate(startDateParsed)
            }
        }, year, month, day)
        datePickerDialog.show()
    }

    private fun showTimePickerDialog(ctx: Context) {
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)
        // The picker shows a 12-hour clock and starts at the current time.
        val timePickerDialog = TimePickerDialog(ctx,
            { _, hour, minute ->
                val reminderManager = ReminderManager()
                val alarmDate = formatter1.parse(startDate)!!
                val title = Application.instance.resources.getString(R.string.reminder)
                val message = Application.instance.resources.getString(R.string.scripturePlusReminderMessage)
                // The alarm fires on the plan's start date at the picked hour and minute, and its
                // message ends with the plan's title.
                reminderManager.setAlarm(ctx, requestCode, alarmDate, hour, minute, title, message + ":\n" + plan?.title)

                val reminderStr = AppRun.formatStringTime(hour, minute)
                customView?.findViewById<TextView>(R.id.reminderTimeValue)?.text = reminderStr
            }, hour, minute, false)
        timePickerDialog.show()
    }
}
