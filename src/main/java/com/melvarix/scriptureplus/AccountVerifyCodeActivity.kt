/*
 * Lets the user enter a recovery code that was sent for the email passed in the intent. The code
 * is checked through UsersService.checkCode. On success, the returned token and the email go to
 * AccountChangePasswordByCodeActivity and this screen finishes. On failure, a delayed error alert
 * is shown and the verify button is enabled again. The app image is hidden in landscape or while
 * the keyboard is open, and one second after creation an alert tells the user to check their mail.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.service.UsersService
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

class AccountVerifyCodeActivity : ApplicationAppCompatActivityWithActionBar() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_verify_code)
        // The email is only forwarded: it goes to checkCode as the account to verify against, then
        // to the next screen together with the token.
        val email = intent.getStringExtra("email")

        actionBarTitle.text = resources.getString(R.string.verifyCode)

        val activity = this
        // The orientation is read once at creation, and the keyboard listener below keeps
        // comparing against this captured value.
        val orientation = resources.configuration.orientation

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<ImageView>(R.id.image_app).visibility = View.GONE
        }

        // The image is hidden whenever the keyboard opens, but it is restored on close only in
        // portrait, so in landscape it stays hidden as set above.
        KeyboardVisibilityEvent.setEventListener(this) { isOpen ->
            if (isOpen) {
                findViewById<ImageView>(R.id.image_app).visibility = View.GONE
            } else if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                findViewById<ImageView>(R.id.image_app).visibility = View.VISIBLE
            }
        }

        findViewById<Button>(R.id.btn_verify).setOnClickListener {
            // The input is trimmed, so a code of only spaces counts as empty and takes the error
            // branch.
            val code =
                activity.findViewById<EditText>(R.id.code).text.toString().trim()

            if (code != "") {
                // The button stays disabled for the whole request so repeated taps cannot start
                // parallel checks; only the failure path turns it back on.
                activity.findViewById<Button>(R.id.btn_verify).isEnabled = false
                val spinner = CustomSVProgressHUD(this)
                spinner.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                UsersService.checkCode(
                    code,
                    email!!,
                    { token ->
                        spinner.dismiss()
                        val i =
                            Intent(activity, AccountChangePasswordByCodeActivity::class.java)
                        i.putExtra("token", token)
                        i.putExtra("email", email)
                        activity.startActivity(i)
                        // Finishing removes this screen from the back stack once the code is
                        // accepted.
                        activity.finish()
                    },
                    {
                        spinner.dismiss()

                        // The error alert appears 500 ms after the spinner is dismissed, and the
                        // button is re-enabled 1500 ms after that, so retrying is possible about 2
                        // s after a failed check.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            val alert = CustomAlert(
                                activity,
                                "Error",
                                activity.resources.getString(R.string.wrongCode)
                            )
                            alert.setButtonOK(activity.resources.getString(R.string.try_again)) { }
                            alert.show()
                            Handler(Looper.getMainLooper()).postDelayed({
                                activity.findViewById<Button>(R.id.btn_verify).isEnabled = true
                            }, 1500)
                        }, 500)
                    }
                )
            } else {
                // An empty code never reaches the service; the error is shown on the field
                // instead.
                activity.findViewById<EditText>(R.id.code)
                    .error = activity.resources.getString(R.string.emptyFieldError)
            }
        }

        // This informational alert is posted 1000 ms after onCreate, independent of any
        // verification result.
        Handler(Looper.getMainLooper()).postDelayed({
            val alert = CustomAlert(
                activity,
                activity.resources.getString(R.string.recovery_code_sent),
                activity.resources.getString(R.string.user_check_mail)
            )
            alert.show()
        }, 1000)
    }

    override fun onResume() {
        super.onResume()
        // The screen is reported on every resume, not only on the first creation.
        FirebaseEvent.currentScreen(
            this,
            "AccountForgotPasswordVerifyCodeView",
            "Account Forgot Password Verify Code View",
            null
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        super.finish()
        return false
    }
}
