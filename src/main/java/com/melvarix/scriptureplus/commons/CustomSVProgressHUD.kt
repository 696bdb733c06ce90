/*
 * A progress HUD built on a ProgressDialog and toasts that does nothing unless its context is an
 * Activity that is neither finishing nor destroyed. The dialog is made once, in init. show blocks
 * touches on the activity window and then shows the dialog; dismiss restores touches and drops the
 * dialog, so later show calls on the same instance display nothing. Info, success and error
 * messages appear as toasts, and the mask type is not used.
 */
package com.melvarix.scriptureplus.commons

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.view.WindowManager
import android.widget.Toast
import com.melvarix.scriptureplus.commons.SVProgressHUD.SVProgressHUDMaskType

class CustomSVProgressHUD(val ctx: Context) {
    private var progressDialog: ProgressDialog? = null

    init {
        // A non-Activity context leaves the dialog null for the whole life of the object.
        if (isActivityValid()) {
            progressDialog = ProgressDialog(ctx).apply {
                setMessage("Loading...")
                setCancelable(false)
                isIndeterminate = true
            }
        }
    }

    private fun isActivityValid(): Boolean {
        return (ctx as? Activity)?.let {
            !it.isFinishing && !it.isDestroyed
        } ?: false
    }

    fun showWithMaskType(maskType: SVProgressHUDMaskType) {
        if (!isActivityValid()) return

        // FLAG_NOT_TOUCHABLE stays on the window until dismiss clears it.
        try {
            (ctx as? Activity)?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            progressDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun show() {
        showWithMaskType(SVProgressHUDMaskType.None)
    }

    fun showWithStatus(status: String) {
        // The message is set even when the activity is no longer valid; show then returns without
        // displaying anything.
        progressDialog?.setMessage(status)
        show()
    }

    fun showInfoWithStatus(
        status: String,
        maskType: SVProgressHUDMaskType = SVProgressHUDMaskType.None
    ) {
        if (!isActivityValid()) return
        Toast.makeText(ctx, status, Toast.LENGTH_SHORT).show()
    }

    fun showSuccessWithStatus(
        status: String,
        maskType: SVProgressHUDMaskType = SVProgressHUDMaskType.None
    ) {
        if (!isActivityValid()) return
        Toast.makeText(ctx, status, Toast.LENGTH_SHORT).show()
    }

    fun showErrorWithStatus(
        status: String,
        maskType: SVProgressHUDMaskType = SVProgressHUDMaskType.None
    ) {
        if (!isActivityValid()) return
        // Error toasts stay on screen longer than info and success toasts.
        Toast.makeText(ctx, status, Toast.LENGTH_LONG).show()
    }

    fun dismiss() {
        if (!isActivityValid()) {
            progressDialog = null
            return
        }

        try {
            (ctx as? Activity)?.window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        progressDialog = null
    }

    fun dismissImmediately() {
        dismiss()
    }

    val isShowing: Boolean
        get() = progressDialog?.isShowing ?: false
}
