/*
 * Lets a signed-in user change their password. The entered current password is checked locally
 * against the stored "password" preference. The new password is then checked for length and
 * confirmation before UsersService.changePassword is called for the current user. While the
 * request runs, the submit button is disabled and a progress HUD is shown. Success closes the
 * screen; failure shows an error dialog and re-enables the button. The app image is hidden in
 * landscape and while the soft keyboard is open, leaving room for the form.
 */
package com.melvarix.scriptureplus

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.firebase.analytics.FirebaseAnalytics
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.service.UsersService
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class AccountChangePasswordActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_change_password)

        // Obtain the FirebaseAnalytics instance.
        var mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setFirebaseAnalytics(mFirebaseAnalytics)

        actionBarTitle.text = resources.getString(R.string.changePassword)

        val orientation = resources.configuration.orientation
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            findViewById<ImageView>(R.id.image_app).visibility = View.GONE
        }

        // The listener uses the orientation read once at creation. Closing the keyboard brings the
        // image back only if that orientation was not landscape, so in landscape the image stays
        // hidden.
        KeyboardVisibilityEvent.setEventListener(
            this,
            KeyboardVisibilityEventListener { isOpen ->
                if(isOpen){
                    findViewById<ImageView>(R.id.image_app).visibility = View.GONE
                }else{
                    if(orientation != Configuration.ORIENTATION_LANDSCAPE){
                        findViewById<ImageView>(R.id.image_app).visibility = View.VISIBLE
                    }
                }
            })

        findViewById<Button>(R.id.btn_change_pass).setOnClickListener{
            // All three fields are trimmed, so spaces around the text are neither compared nor
            // sent.
            val passwordOld = findViewById<EditText>(R.id.old_password).text.toString().trim()
            val passwordNew = findViewById<EditText>(R.id.new_password).text.toString().trim()
            val passwordNew2 = findViewById<EditText>(R.id.new_password2).text.toString().trim()

            val password = AppRun.getPreferenceString("password")
            // Checks run in order and stop at the first failure: current password match, then a
            // new password of at least 6 characters ("abc12", with 5, fails), then a matching
            // confirmation. A request is sent only when all three pass.
            if(passwordOld == password.toString()){
                if (passwordNew.length >= 6){
                    if(passwordNew == passwordNew2) {

                        // Disable button
                        findViewById<Button>(R.id.btn_change_pass).isEnabled = false

                        // Init SVProgressHUD
                        val hud = CustomSVProgressHUD(this)
                        hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                        // The button stays disabled until the error path re-enables it, so
                        // repeated taps cannot send duplicate requests. On success the activity
                        // finishes instead.
                        UsersService.changePassword(UsersService.getCurrentUser(),
                            passwordNew, {
                            // Success
                            hud.dismiss()
                            finish()
                        }, {
                            // Error
                            hud.dismiss()
                            // Create the Handler object Add some delay to show HUD
                            val mainHandler = Handler(Looper.getMainLooper())
                            mainHandler.postDelayed({
                                val errorMSG = resources.getString(R.string.genericError)
                                val dlg = CustomAlert(this,"Error", errorMSG)
                                dlg.show()
                                // The button comes back 1500 ms after the dialog appears, about
                                // 2000 ms after the failure in total.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    // Enable button
                                    findViewById<Button>(R.id.btn_change_pass).isEnabled = true
                                }, 1500)
                            }, 500)
                        })

                    }else{
                        findViewById<EditText>(R.id.new_password2).error = resources.getString(R.string.newPasswordNotMatch)
                    }
                }else{
                    findViewById<EditText>(R.id.new_password).error = resources.getString(R.string.passwordSizeError)
                }
            }else{
                // Show info message
                val alertMSG = resources.getString(R.string.currentPasswordNotMatch)
                // A wrong current password only shows an info HUD. No request is made and the
                // fields keep their text.
                val hud = CustomSVProgressHUD(this)
                hud.showInfoWithStatus(alertMSG, SVProgressHUD.SVProgressHUDMaskType.None)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // The screen is reported each time it returns to the foreground, not only when it is first
        // created.
        FirebaseEvent.currentScreen(this, "Account Change Password View", "AccountChangePasswordView", null)
    }

}
