/*
 * Starts password recovery by collecting an email, sending it to UsersService.resetPassword and,
 * on success, opening AccountVerifyCodeActivity with the email as an extra. The header image is
 * hidden in landscape and while the keyboard is open, as in the other account screens. During the
 * request the restore button is disabled and a progress HUD is shown. On error the HUD closes, an
 * alert with a try-again button follows after a delay, and the button is re-enabled later.
 * onResume reports the screen to FirebaseEvent.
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

class AccountGetAccountActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_get_account)

        actionBarTitle.setText(resources.getString(R.string.forgot_password))

        // Captured once, and the keyboard listener checks this value rather than the current
        // configuration.
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<ImageView>(R.id.image_app).visibility = View.GONE
        }
        // On keyboard close the image returns only outside landscape, matching the initial hide
        // above.
        KeyboardVisibilityEvent.setEventListener(
            this) { isOpen ->


            if (isOpen) {
                findViewById<ImageView>(R.id.image_app).visibility = View.GONE
            } else {
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    findViewById<ImageView>(R.id.image_app).visibility = View.VISIBLE
                }
            }
        }

        (findViewById(R.id.btn_restore) as Button).setOnClickListener {
            // The email is trimmed, so a field holding only spaces counts as empty below.
            val strEmail: String = (findViewById(R.id.email) as EditText).getText().toString().trim()

            // Only emptiness is checked here; any other text, whatever its format, is sent to the
            // service.
            if (strEmail != "") {

                (findViewById(R.id.btn_restore) as Button).setEnabled(false);
                val pd = CustomSVProgressHUD(this)
                pd.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)


                // On success the HUD is dismissed and the verify screen is started with the email.
                // This screen is not finished and its button stays disabled.
                UsersService.resetPassword(
                    strEmail,
                    onSuccess = {
                        pd.dismiss()

                        intent = Intent(this, AccountVerifyCodeActivity::class.java)
                        intent.putExtra("email", strEmail)
                        startActivity(intent)
                    },
                    onError = {
                        pd.dismiss()

                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            // Built 500 ms after the HUD is dismissed; the message uses the
                            // credentials error string.
                            val alert = CustomAlert(
                                this,
                                "Error", // Title
                                resources.getString(R.string.credentialsError) // Message
                            )
                            // The try-again button is given an empty callback, so tapping it does
                            // nothing beyond what CustomAlert itself does.
                            alert.setButtonOK(
                                resources.getString(R.string.try_again),
                                {}
                            )
                            alert.show()
        
                            // The button is re-enabled 1500 ms after the alert, about 2000 ms
                            // after the error.
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                (findViewById(R.id.btn_restore) as Button).setEnabled(true)
                            }, 1500)
        
                        }, 500)
                    }
                )

            } else {
                (findViewById(R.id.email) as EditText).setError( resources.getString(R.string.emptyFieldError) )
            }


        }

    }



    override fun onResume() {
        super.onResume()

        // Logged on each resume, including when the user returns from the verify screen.
        FirebaseEvent.currentScreen(this, "AccountForgotPasswordView", "Account Forgot Password View", null)
    }
}
