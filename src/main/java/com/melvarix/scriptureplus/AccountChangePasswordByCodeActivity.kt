/*
 * Lets a user set a new password using a token and email taken from the launching intent's extras.
 * onCreate reads the extras and hides the header image in landscape or while the keyboard is open.
 * It also wires the change button, which checks the two password fields and then calls
 * UsersService.resetPasswordByToken. After a successful reset it logs in with the new password and
 * closes the screen; if that login fails it opens AccountLoginActivity instead. On a reset error
 * it shows an alert and re-enables the button, and onResume reports the screen to FirebaseEvent.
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

class AccountChangePasswordByCodeActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_change_password_by_code)

        val intent = this.getIntent()
        // token and email come from the launching intent and can be null if the extras were not
        // supplied; both are passed unchanged to resetPasswordByToken.
        val token: String? = intent.getStringExtra("token")
        val email: String? = intent.getStringExtra("email")
        actionBarTitle.setText(resources.getString(R.string.changePassword))

        // Orientation is read once here, and the keyboard listener below compares against this
        // captured value rather than re-reading it.
        val orientation =
            resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<ImageView>(R.id.image_app).visibility = View.GONE
        }
        // The image hides while the keyboard is open, and comes back on close only when not in
        // landscape, so landscape keeps it hidden throughout.
        KeyboardVisibilityEvent.setEventListener(
            this
        ) { isOpen ->
            if (isOpen) {
                findViewById<ImageView>(R.id.image_app).visibility = View.GONE
            } else {
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    findViewById<ImageView>(R.id.image_app).visibility = View.VISIBLE
                }
            }
        }

        (findViewById(R.id.btn_change_pass) as Button).setOnClickListener {
            // Both fields are trimmed, so surrounding spaces count toward neither length nor
            // matching; for example, "  abc12 " becomes "abc12", length 5, and fails the minimum.
            val newPass: String = (findViewById(R.id.new_password) as EditText).getText().toString().trim()
            val newPassConfirm: String = (findViewById(R.id.new_password2) as EditText).getText().toString().trim()

            // Length is checked before matching, so a short password reports on the first field
            // even when the confirmation also differs.
            if (newPass.length >= 6) {

                if (newPass == newPassConfirm) {

                    (findViewById(R.id.btn_change_pass) as Button).setEnabled(false);
                    // A new HUD is made per click and dismissed on every callback path, including
                    // both outcomes of the follow-up login.
                    val pd = CustomSVProgressHUD(this)
                    pd.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

                    // On success the user is logged in with the same trimmed password just set,
                    // avoiding a separate login step.
                    UsersService.resetPasswordByToken(
                        newPass,
                        email,
                        token,
                        onSuccess = {

                            // Log in with the new password; on failure fall back to the login screen
                            UsersService.login(
                                email!!,
                                newPass,
                                onSuccess = {
                                    pd?.dismiss()
                                    this.finish()
                                },
                                onError = {
                                    pd?.dismiss()
                                    this.finish()
                                    val viewLogin = Intent(this, AccountLoginActivity::class.java)
                                    this.startActivity(viewLogin)
                                }
                            )

                        },
                        onError = {
                            pd?.dismiss()

                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                // The alert is shown 500 ms after the HUD is dismissed.
                                val alert = CustomAlert(
                                    this,
                                    "Error", // Title
                                    resources.getString(R.string.genericError) // Message
                                )
                                alert.show()
            
                                // The button is re-enabled 1500 ms after the alert appears, about
                                // 2000 ms after the error, so the request cannot be resent
                                // immediately.
                                val handler = Handler(Looper.getMainLooper())
                                handler.postDelayed({
                                    (findViewById(R.id.btn_change_pass) as Button).setEnabled(true);
                                }, 1500)
            
                            }, 500)

                        }
                    )

                } else {
                    (findViewById(R.id.new_password2) as EditText).setError( resources.getString(R.string.newPasswordNotMatch) )
                }

            } else {
                (findViewById(R.id.new_password) as EditText).setError( resources.getString(R.string.passwordSizeError) )
            }


        }

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen logs it again.
        FirebaseEvent.currentScreen(this, "Account Change Password View", "AccountChangePasswordView", null)
    }
}
