/*
 * Wraps an AlertDialog built from template_alert with a title, a message and up to two buttons, OK
 * and close. The constructor fills in the texts and sets up the OK button with the continuar label
 * and an action that does nothing. Callers may then replace that action with setButtonOK, which
 * returns this for chaining, or add a close button with setButtonClose, before calling show().
 * show() creates the dialog from the builder, clears its background and displays it.
 */
package com.melvarix.scriptureplus.modal

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application

open class CustomAlert(context: Context, title: String, message: String) {
    private var builder: AlertDialog.Builder? = null
    private var dialog: AlertDialog? = null
    private var dialogView: View? = null

    init {

        val dialogView: View? = LayoutInflater.from(context)
            .inflate(R.layout.template_alert, null)

        this.dialogView = dialogView;

        dialogView?.findViewById<TextView>(R.id.title)?.setText(title);

        dialogView?.findViewById<TextView>(R.id.message)?.setText(message);

        builder = AlertDialog.Builder(context);
        builder?.setView(dialogView)

        var title = Application.instance.resources.getString(R.string.continuar)

        setButtonOK(title) {}

    }

    fun setButtonOK(title: String, onDismiss: () -> Unit): CustomAlert {
        var btnConfirm = dialogView?.findViewById<Button>(R.id.btn_success)

        btnConfirm?.setVisibility(View.VISIBLE)

        btnConfirm?.setText(title)

        // The listener reads dialog only when clicked, so it dismisses correctly once show() has
        // assigned it.
        btnConfirm?.setOnClickListener {
            dialog?.dismiss()
            onDismiss()
        }
        return this
    }

    fun setButtonClose(title: String, onDismiss: () -> Unit) {
        var btnConfirm = dialogView?.findViewById<Button>(R.id.btn_cancel)

        btnConfirm?.setVisibility(View.VISIBLE)

        btnConfirm?.setText(title)

        btnConfirm?.setOnClickListener {
            dialog?.dismiss()
            onDismiss()
        }

    }

    public fun show(): Unit {
        try {
            // Each call creates a new dialog from the same builder; a BadTokenException, thrown
            // when the window cannot be attached, is ignored.
            dialog = builder?.create()
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.show()
        } catch (e: WindowManager.BadTokenException) {
            // Do nothing
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
