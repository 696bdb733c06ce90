/*
 * Runs a registration screen that collects name, email and password with confirmation fields,
 * validates them when the register button is tapped, then calls UsersService.register and, after
 * that succeeds, SubscriptionService.save with the newsletter choice. Two flags, iAgree and
 * receiveInfo, are flipped by the checkbox toggles: iAgree enables or disables the register
 * button, and receiveInfo is sent with the subscription save. Any failure dismisses the progress
 * HUD, shows an alert after 500 ms and re-enables the button 1500 ms later. The app image is
 * hidden in landscape and whenever the keyboard is visible.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.ReturnTo
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.service.SubscriptionService
import com.melvarix.scriptureplus.service.UsersService
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

class AccountRegisterV2Activity : ApplicationAppCompatActivityWithActionBar() {
    /**
     * Starts true, matching a checked terms box. The validation in the click handler never reads
     * it, so the button's enabled state set by toggleIAgree is the only thing that blocks
     * registration.
     */
    private var iAgree = true
    /**
     * Read only when SubscriptionService.save is called, so the last toggle made before register
     * succeeds is the value that gets saved.
     */
    var receiveInfo = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_register_v2)

        // Null when the caller passes no return target. The success path then finishes the
        // activity instead of calling ReturnTo.
        val returnToExtra = intent.getStringExtra("return_to")

        getActionBarTitle().text = resources.getString(R.string.register)

        val txtLogin = findViewById<TextView>(R.id.txt_login)
        txtLogin.text = resources.getString(R.string.login) + " >"
        val activity = this
        txtLogin.setOnClickListener {
            val myIntent = Intent(activity, AccountLoginActivity::class.java)
            activity.startActivity(myIntent)
        }

        // Read once here, and the keyboard listener below captures this value rather than reading
        // the configuration again.
        val orientation = this.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<ImageView>(R.id.image_app).visibility = ImageView.GONE
        }

        // Hides the image while the keyboard is shown and restores it only in portrait, so in
        // landscape it stays hidden as set above.
        KeyboardVisibilityEvent.setEventListener(this) { isKeyboardVisible ->
            if (isKeyboardVisible) {
                this.findViewById<ImageView>(R.id.image_app).visibility = ImageView.GONE
            } else {
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    this.findViewById<ImageView>(R.id.image_app).visibility = ImageView.VISIBLE
                }
            }
        }

        val txtIAgree = findViewById<TextView>(R.id.txt_i_agree)
        // Builds the agree text followed by an anchor to the terms URL. The embedded newlines and
        // spaces collapse to ordinary whitespace when the HTML is parsed.
        txtIAgree.text = Html.fromHtml(Application.getInstance().resources.getString(R.string.i_agree) + " \n            <a href=\"" + Application.getInstance().resources.getString(R.string.i_agree_terms_url) + "\">\n                    " + Application.getInstance().resources.getString(R.string.i_agree_terms) + "  </a> ")
        // Without this movement method the anchor would render as a link but would not respond to
        // taps.
        txtIAgree.movementMethod = LinkMovementMethod.getInstance()

        // The checkbox image and its label share one toggle, so a tap on either flips the flag
        // exactly once.
        findViewById<ImageView>(R.id.ckbox_iagree).setOnClickListener {
            toggleIAgree(findViewById<ImageView>(R.id.ckbox_iagree))
        }
        findViewById<TextView>(R.id.txt_i_agree).setOnClickListener {
            toggleIAgree(findViewById<ImageView>(R.id.ckbox_iagree))
        }
        findViewById<ImageView>(R.id.ckbox_receive).setOnClickListener {
            toggleReceiveInfo(findViewById<ImageView>(R.id.ckbox_receive))
        }
        findViewById<TextView>(R.id.txt_receive).setOnClickListener {
            toggleReceiveInfo(findViewById<ImageView>(R.id.ckbox_receive))
        }

        findViewById<Button>(R.id.btn_register).setOnClickListener {
            val firstName = findViewById<EditText>(R.id.first_name)
            val lastName = findViewById<EditText>(R.id.last_name)
            val email = findViewById<EditText>(R.id.email)
            val emailConfirm = findViewById<EditText>(R.id.email_confirm)
            val password = findViewById<EditText>(R.id.password)
            val passwordConfirm = findViewById<EditText>(R.id.password_confirm)

            // Every check below runs even after an earlier one fails, so all invalid fields show
            // their errors together. A later check on the same field replaces that field's earlier
            // error.
            var success = true

            if (firstName.text.toString().trim() == "") {
                firstName.error = activity.resources.getString(R.string.emptyFieldError)
                success = false
            }
            if (lastName.text.toString().trim() == "") {
                lastName.error = activity.resources.getString(R.string.emptyFieldError)
                success = false
            }

            if (email.text.toString().trim() == "") {
                email.error = activity.resources.getString(R.string.emptyFieldError)
                success = false
            }

            if (password.text.toString().trim() == "") {
                password.error = activity.resources.getString(R.string.emptyFieldError)
                success = false
            }

            // Uses the untrimmed length, so six spaces pass this check but fail the empty check
            // above. An empty password fails both checks, and this size message, set last, is the
            // one shown.
            if (password.text.length < 6) {
                password.error = activity.resources.getString(R.string.passwordSizeError)
                success = false
            }

            // Both sides are trimmed before comparing, but register receives the untrimmed
            // password text.
            if (password.text.toString().trim() != passwordConfirm.text.toString().trim()) {
                passwordConfirm.error = activity.resources.getString(R.string.invalidFieldError)
                success = false
            }

            if (email.text.toString().trim() != emailConfirm.text.toString().trim()) {
                emailConfirm.error = activity.resources.getString(R.string.invalidFieldError)
                success = false
            }

            if (success) {
                val hud = CustomSVProgressHUD(activity)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

                // Disabled so the request cannot be sent twice. Only the failure paths re-enable
                // it; on success the screen is left.
                activity.findViewById<Button>(R.id.btn_register).setEnabled(false)
                // The same trimmed email goes to both register and the subscription save, while
                // the names and password are sent untrimmed.
                val user_email = email.text.toString().trim()

                // Once the account exists, store the newsletter preference before leaving
                UsersService.register(
                        firstName.text.toString(),
                        lastName.text.toString(),
                        user_email,
                        password.text.toString(),
                        false,
                        {
                            // Runs only after the account is created. If this save fails, the
                            // account still exists, but the user sees the generic error and stays
                            // on the screen.
                            SubscriptionService.save(user_email, 1, receiveInfo,
                                    {
                                        hud.dismiss()
                                        if (returnToExtra != null) {
                                            ReturnTo(activity, returnToExtra)
                                        } else {
                                            activity.finish()
                                        }
                                    },
                                    {
                                        hud.dismiss()
                                        // The alert appears 500 ms after the HUD is dismissed, and
                                        // the button comes back 1500 ms after that, about 2 s
                                        // after the failure in total.
                                        val handler = Handler(Looper.getMainLooper())
                                        handler.postDelayed({
                                            val alert = CustomAlert(activity, "Error", resources.getString(R.string.genericError))
                                            alert.setButtonOK(resources.getString(R.string.try_again), {
                                            })
                                            alert.show()
                                            Handler(Looper.getMainLooper()).postDelayed({
                                                activity.findViewById<Button>(R.id.btn_register).setEnabled(true)
                                            }, 1500)
                                        }, 500)
                                    }
                            )
                        },
                        { error ->
                            var messageError = resources.getString(R.string.genericError)
                            // True only when the error text equals "User already exist" exactly.
                            // Any other text, including a difference in case, falls back to the
                            // generic message.
                            val isEmailError = !(error != "User already exist")
                            if (isEmailError) {
                                messageError = resources.getString(R.string.user_already_exists)
                            }
                            hud.dismiss()
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                val alert = CustomAlert(activity, "Error", messageError)
                                alert.setButtonOK(resources.getString(R.string.try_again), {
                                })
                                alert.show()
                                Handler(Looper.getMainLooper()).postDelayed({
                                    activity.findViewById<Button>(R.id.btn_register).setEnabled(true)
                                }, 1500)
                            }, 500)
                        }
                )
            }
        }
    }

    /**
     * Swaps the register button's background along with its enabled state: the drawable resolved
     * through AppRun when agreed, the deactivated drawable otherwise.
     */
    private fun toggleIAgree(image: ImageView) {
        iAgree = !iAgree
        if (iAgree) {
            image.setImageResource(AppRun.resolveResourceCustom("AccountSubscriptionCheckboxSelected"))
            findViewById<Button>(R.id.btn_register).setEnabled(true)
            findViewById<Button>(R.id.btn_register).setBackground(Application.getInstance().resources.getDrawable(AppRun.resolveResourceCustom("BtnPrimaryDark")))
        } else {
            findViewById<Button>(R.id.btn_register).setEnabled(false)
            findViewById<Button>(R.id.btn_register).setBackground(Application.getInstance().resources.getDrawable(R.drawable.btn_primary_deactivated))
            image.setImageResource(AppRun.resolveResourceCustom("AccountSubscriptionCheckboxUnselected"))
        }
    }

    /**
     * Changes only the checkbox image; nothing is sent until the subscription save after a
     * successful register.
     */
    private fun toggleReceiveInfo(image: ImageView) {
        receiveInfo = !receiveInfo
        if (receiveInfo) {
            image.setImageResource(AppRun.resolveResourceCustom("AccountSubscriptionCheckboxSelected"))
        } else {
            image.setImageResource(AppRun.resolveResourceCustom("AccountSubscriptionCheckboxUnselected"))
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs the screen on every resume, so coming back from the login screen records it again.
        FirebaseEvent.currentScreen(this, "AccountRegisterView", "Account Register View", null)
    }
}
