/*
 * Runs the sign-in screen: it checks that the email and password fields are not blank, sends them
 * to UsersService.login, and then either closes itself or shows a retry alert. While a request is
 * in flight, a progress HUD is shown and the login button is disabled. The error path re-enables
 * the button after a delay. An optional "return_to" extra read at creation is passed to ReturnTo
 * after a successful login. Two text links open the account-recovery and registration screens, and
 * a keyboard listener hides the app image while typing.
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
import android.widget.TextView

import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.ReturnTo
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.service.UsersService

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class AccountLoginActivity : ApplicationAppCompatActivityWithActionBar() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_login)
        val `res` = this.getResources()

        //get return to value
        val intent = intent
        // May be null when the caller passed no extra; it is only used after a successful login.
        val returnTo = intent.getStringExtra("return_to")

        //set title bar
        actionBarTitle.setText(`res`.getString(R.string.login))

        //get account link
        val txt_get_account = findViewById<TextView>(R.id.txt_forgot_pass)
        txt_get_account.setText(`res`.getString(R.string.forgot_password) + " >")
        // Opens AccountGetAccountActivity without finishing this screen, so Back returns to the
        // login form.
        txt_get_account.setOnClickListener(View.OnClickListener { view: View? ->
            val intent = Intent(
                this@AccountLoginActivity,
                AccountGetAccountActivity::class.java
            )
            startActivity(intent)
        })

        //get register link
        val txt_register = findViewById<TextView>(R.id.txt_get_account)
        txt_register.setText(`res`.getString(R.string.get_account) + " >")
        txt_register.setOnClickListener(View.OnClickListener { view: View? ->
            val intent = Intent(
                this@AccountLoginActivity,
                AccountRegisterV2Activity::class.java
            )
            startActivity(intent)
        })

        //hide app image in landscape or while the keyboard is open
        val orientation = resources.configuration.orientation
        // The orientation is read once here, and the keyboard listener below reuses this value, so
        // in landscape the image stays hidden even after the keyboard closes.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<ImageView>(R.id.image_app).setVisibility(View.GONE)
        }

        KeyboardVisibilityEvent.setEventListener(
            this@AccountLoginActivity,
            KeyboardVisibilityEventListener { isOpen: Boolean ->
                if (isOpen) {
                    findViewById<ImageView>(R.id.image_app).setVisibility(View.GONE)
                } else {
                    if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        findViewById<ImageView>(R.id.image_app).setVisibility(View.VISIBLE)
                    }
                }
            })

        //action for login button
        val btn_login = findViewById<Button>(R.id.btn_login)
        btn_login.setOnClickListener { view: View? ->
            //validate fields
            val email = findViewById<EditText>(R.id.email)
            val password = findViewById<EditText>(R.id.password)
            var validate = true
            // The trim predicate drops every character whose code is at or below a space, so "   "
            // becomes "" and is flagged. Both fields are checked before deciding, so both errors
            // can show at once. The untrimmed text is what gets sent.
            if (email.getText().toString().trim { it <= ' ' } == "") {
                validate = false
                email.setError(`res`.getString(R.string.emptyFieldError))
            }
            if (password.getText().toString().trim { it <= ' ' } == "") {
                validate = false
                password.setError(`res`.getString(R.string.emptyFieldError))
            }

            if (validate) {
                // The button is disabled to block repeat taps while the request runs. Only the
                // error path turns it back on; the success path finishes the activity instead.
                findViewById<Button>(R.id.btn_login).setEnabled(false)
                val hud = CustomSVProgressHUD(this@AccountLoginActivity)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                //Login: email, password, on success, on error
                UsersService.login(
                    email.getText().toString(),
                    password.getText().toString(),
                    {
                        hud.dismiss()
                        if (returnTo != null) {
                            ReturnTo(this@AccountLoginActivity, returnTo)
                        }
                        // This runs whether or not returnTo was set, so the login screen always
                        // closes after success.
                        this@AccountLoginActivity.finish()
                    },
                    {
                        hud.dismiss()
                        val handler = Handler(Looper.getMainLooper())
                        // The alert appears 500 ms after the HUD is dismissed. The button is
                        // re-enabled 1500 ms after the alert is shown, about 2 s after the failure
                        // in total.
                        handler.postDelayed({
                            val alert = CustomAlert(
                                this@AccountLoginActivity,
                                `res`.getString(R.string.login_error),
                                `res`.getString(R.string.login_error_msj)
                            )
                            alert.setButtonOK(`res`.getString(R.string.try_again), {})
                            alert.setButtonClose(
                                `res`.getString(R.string.reset_password),
                                {
                                    // Resetting the password closes this screen and then starts
                                    // AccountGetAccountActivity, so Back will not return to the
                                    // login form.
                                    this@AccountLoginActivity.finish()
                                    val intent = Intent(
                                        this@AccountLoginActivity,
                                        AccountGetAccountActivity::class.java
                                    )
                                    startActivity(intent)
                                })
                            alert.show()
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({ findViewById<Button>(R.id.btn_login).setEnabled(true) }, 1500)
                        }, 500)
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This fires on every resume, including when coming back from the linked recovery or
        // registration screens.
        FirebaseEvent.currentScreen(
            this@AccountLoginActivity,
            "Account Login View",
            "AccountLoginView",
            null
        )
    }
}
