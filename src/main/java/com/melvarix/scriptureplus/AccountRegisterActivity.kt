/*
 * Runs the registration screen: it validates the name, email and password fields, calls
 * UsersService.register, and on failure shows an alert with a message chosen from the error text.
 * A progress HUD covers the request, and the register button stays disabled until the error path
 * re-enables it after a delay. An optional "return_to" extra read at creation decides what happens
 * after success: it is handed to ReturnTo, and the screen only finishes itself when the extra is
 * absent. A login link and a keyboard listener that hides the app image complete the screen.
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

class AccountRegisterActivity : ApplicationAppCompatActivityWithActionBar() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_register)
        val `res` = this.getResources()

        // get return to value
        val intent = intent
        // May be null; it chooses between ReturnTo and finish once registration succeeds.
        val returnTo = intent.getStringExtra("return_to")


        // set title bar
        actionBarTitle.setText(`res`.getString(R.string.register))


        // get login link
        val txt_get_account = findViewById<TextView>(R.id.txt_login)
        txt_get_account.setText(`res`.getString(R.string.login) + " >")
        // Opens AccountLoginActivity without finishing this screen, so Back comes back to the
        // registration form.
        txt_get_account.setOnClickListener(View.OnClickListener { view: View? ->
            val intent = Intent(this@AccountRegisterActivity, AccountLoginActivity::class.java)
            startActivity(intent)
        })


        // hide app image in landscape or while the keyboard is open
        val orientation = resources.configuration.orientation
        // The orientation is read once at creation and shared with the listener below, so in
        // landscape the image is never shown again when the keyboard closes.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<ImageView>(R.id.image_app).setVisibility(View.GONE)
        }

        KeyboardVisibilityEvent.setEventListener(
            this@AccountRegisterActivity,
            KeyboardVisibilityEventListener { isOpen: Boolean ->
                if (isOpen) {
                    findViewById<ImageView>(R.id.image_app).setVisibility(View.GONE)
                } else {
                    if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        findViewById<ImageView>(R.id.image_app).setVisibility(View.VISIBLE)
                    }
                }
            })

        // action for register button
        val btn_register = findViewById<Button>(R.id.btn_register)
        btn_register.setOnClickListener { view: View? ->
            //validate fields
            val name = findViewById<EditText>(R.id.name)
            val email = findViewById<EditText>(R.id.email)
            val password = findViewById<EditText>(R.id.password)
            var validate = true
            // Every check runs even after one fails, so all empty fields are marked in a single
            // tap.
            if (name.getText().toString().trim { it <= ' ' } == "") {
                validate = false
                name.setError(`res`.getString(R.string.emptyFieldError))
            }
            if (email.getText().toString().trim { it <= ' ' } == "") {
                validate = false
                email.setError(`res`.getString(R.string.emptyFieldError))
            }
            if (password.getText().toString().trim { it <= ' ' } == "") {
                validate = false
                password.setError(`res`.getString(R.string.emptyFieldError))
            }
            // This uses the untrimmed length and runs after the blank check, so it can replace
            // that error. For example, "abc" gets the size error, and so does "   " (length 3),
            // overwriting the empty-field error. Six spaces pass this check but are already
            // stopped by the blank check.
            if (password.getText().length < 6) {
                validate = false
                password.setError(`res`.getString(R.string.passwordSizeError))
            }
            if (validate) {
                val hud = CustomSVProgressHUD(this@AccountRegisterActivity)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                // The button is disabled right after the HUD appears and is turned back on only in
                // the error callback.
                findViewById<Button>(R.id.btn_register).setEnabled(false)

                //Register with name, email and password; on success, on error
                UsersService.register(name.getText().toString(), "",
                    email.getText().toString(),
                    password.getText().toString(),
                    false,
                    {
                        hud.dismiss()
                        // With a return target, ReturnTo takes over and this activity is not
                        // finished here; without one, the screen simply closes.
                        if (returnTo != null) {
                            ReturnTo(this@AccountRegisterActivity, returnTo)
                        } else {
                            this@AccountRegisterActivity.finish()
                        }
                    },
                    { text ->
                        var msjError = `res`.getString(R.string.genericError)
                        // This is an exact, case-sensitive match. Any other error text, or a
                        // null-free variant with different wording, falls back to the generic
                        // message.
                        if (text == "User already exist") {
                            msjError = `res`.getString(R.string.user_already_exists)
                        }
                        hud.dismiss()
                        val handler = Handler(Looper.getMainLooper())
                        // The alert is shown 500 ms after the HUD closes, and the button is
                        // re-enabled 1500 ms after that, roughly 2 s after the failure.
                        handler.postDelayed({
                            val alert = CustomAlert(
                                this@AccountRegisterActivity,
                                "Error",
                                msjError
                            )
                            alert.setButtonOK(`res`.getString(R.string.try_again), {})
                            alert.show()
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed(
                                { findViewById<Button>(R.id.btn_register).setEnabled(true) },
                                1500
                            )
                        }, 500)
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This reports the screen each time it resumes, including returning from the login link.
        FirebaseEvent.currentScreen(
            this@AccountRegisterActivity,
            "AccountRegisterView",
            "Account Register View",
            null
        )
    }
}
