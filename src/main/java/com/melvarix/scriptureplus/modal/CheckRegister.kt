/*
 * Builds a centered popup that asks the current user to confirm first name, last name and email,
 * accept the terms and choose whether to receive information. The constructor does all the setup:
 * it inflates the layout, prefills the fields from UsersService.getCurrentUser() and wires the
 * checkbox and register listeners. show() then displays the popup over root_main and blurs that
 * view, and the dismiss listener removes the blur. On a valid submit the popup closes and a
 * progress HUD appears; after one second the user is saved, then a subscription is saved with the
 * receive choice, and each path dismisses the HUD. The two checkbox flags are local variables
 * captured by the listeners, not fields.
 */
package com.melvarix.scriptureplus.modal

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.models.User
import com.melvarix.scriptureplus.service.SubscriptionService
import com.melvarix.scriptureplus.service.UsersService

import jp.wasabeef.blurry.Blurry

/**
 * ctx must be an AppCompatActivity, because init casts it and would throw ClassCastException for
 * any other Context.
 */
class CheckRegister (val ctx: Context) {

    /**
     * Created once in init; show() and destroy() act on this same window.
     */
    var mPopupWindow: PopupWindow? = null
    var activity: AppCompatActivity? = null

    init {
        activity = ctx as AppCompatActivity

        val display = activity?.windowManager?.defaultDisplay
        val size = Point()
        display?.getSize(size)


        // Both flags start true, and each click on the related view flips one, so the first tap on
        // the agree box unchecks it and disables registration.
        var iAgree : Boolean = true;
        var receiveInfo : Boolean = true;

        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.template_modal_update_user, null)

        // The width is 90% of AppRun.displayWidthPixels; for example, 1080 px gives 972 px, and
        // the height wraps the content.
        val width = (AppRun.displayWidthPixels * 0.9).toInt()
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        mPopupWindow = PopupWindow(layout, width, height)

        mPopupWindow?.elevation = 20F

        // This removes the blur that show() draws on root_main, whatever closed the popup,
        // including the dismiss on submit; any exception from Blurry.delete is ignored.
        mPopupWindow?.setOnDismissListener {
            try {
                Blurry.delete(activity?.findViewById<LinearLayout>(R.id.root_main))
            } catch (e: Exception) {
            }
        }

        // The register button is enabled only while iAgree is true, and its background and the
        // checkbox image are swapped to match.
        val onCheckIAgree = View.OnClickListener {
            iAgree = !iAgree;
            if (iAgree) {
                layout.findViewById<Button>(R.id.btn_register).setEnabled(true)
                layout.findViewById<Button>(R.id.btn_register)
                    .setBackground(Application.instance.resources.getDrawable(R.drawable.btn_primary_dark))
                layout.findViewById<ImageView>(R.id.ckbox_iagree)
                    .setImageResource(R.drawable.ckbox_selected)
            } else {
                layout.findViewById<Button>(R.id.btn_register).setEnabled(false)
                layout.findViewById<ImageView>(R.id.ckbox_iagree)
                    .setImageResource(R.drawable.ckbox_unselected);
                layout.findViewById<Button>(R.id.btn_register)
                    .setBackground(Application.instance.resources.getDrawable(R.drawable.btn_primary_deactivated))
            }

        }

        // This only flips the flag and the image; the flag is read later, when the subscription is
        // saved.
        val onCheckReceive = View.OnClickListener {
            receiveInfo = !receiveInfo;
            if (receiveInfo) {
                layout.findViewById<ImageView>(R.id.ckbox_receive)
                    .setImageResource(R.drawable.ckbox_selected)
            } else {
                layout.findViewById<ImageView>(R.id.ckbox_receive)
                    .setImageResource(R.drawable.ckbox_unselected);
            }

        }

        val agreeTerms = layout.findViewById<TextView>(R.id.txt_i_agree)
        // The text is the i_agree string followed by a link whose target is i_agree_terms_url and
        // whose label is i_agree_terms.
        agreeTerms.setText(
            Html.fromHtml(
                Application.instance.resources.getString(R.string.i_agree) + " \n            " +
                        "<a href=\"" + Application.instance.resources.getString(R.string.i_agree_terms_url) + "\">\n                    " +
                        Application.instance.resources.getString(R.string.i_agree_terms) + "  </a> "
            )
        )
        // Without LinkMovementMethod the anchor would be drawn but taps on it would not open the
        // link.
        agreeTerms.setMovementMethod(LinkMovementMethod.getInstance())

        layout.findViewById<ImageView>(R.id.ckbox_iagree).setOnClickListener(onCheckIAgree)
        layout.findViewById<ImageView>(R.id.ckbox_receive).setOnClickListener(onCheckReceive)
        // The checkbox and its label share one listener, so tapping either toggles the same flag.
        layout.findViewById<TextView>(R.id.txt_receive).setOnClickListener(onCheckReceive)

        // If there is no current user, every field below is set to null text, and the else branch
        // is taken because null is not equal to "".
        val currentuser: User? = UsersService.getCurrentUser()

        // The name is split on single spaces, so for example "Ana Maria Silva" becomes three
        // parts.
        var names = currentuser?.name?.split(" ")

        // Without a stored last name, split the full name into first and last name
        if (currentuser?.last_name == "") {

            // With at least two parts, the first part becomes the first name and the rest become
            // the last name; "Ana Maria Silva" gives "Ana" and "Maria Silva".
            if (names != null && names.size > 1) {
                layout.findViewById<EditText>(R.id.first_name).setText(
                    names[0],
                    TextView.BufferType.EDITABLE
                )
                val lastName = names.drop(1).joinToString(" ")
                layout.findViewById<EditText>(R.id.last_name).setText(
                    lastName,
                    TextView.BufferType.EDITABLE
                )
            } else {
                // A one-word name goes wholly into first_name, and last_name keeps the layout's
                // default text.
                layout.findViewById<EditText>(R.id.first_name).setText(
                    currentuser?.name,
                    TextView.BufferType.EDITABLE
                )
            }

        } else {
            // A stored non-empty last_name is used as is, with name copied unchanged into
            // first_name.
            layout.findViewById<EditText>(R.id.first_name).setText(
                currentuser?.name,
                TextView.BufferType.EDITABLE
            )
            layout.findViewById<EditText>(R.id.last_name).setText(
                currentuser?.last_name,
                TextView.BufferType.EDITABLE
            )
        }

        layout.findViewById<EditText>(R.id.email)
            .setText(currentuser?.email, TextView.BufferType.EDITABLE)

        // The input views are looked up again on each click, so the values are read at tap time,
        // not at construction.
        layout.findViewById<Button>(R.id.btn_register).setOnClickListener(View.OnClickListener {

            val firstNameInput: EditText = layout.findViewById<EditText>(R.id.first_name)
            val lastNameInput: EditText = layout.findViewById<EditText>(R.id.last_name)
            val emailInput: EditText = layout.findViewById<EditText>(R.id.email)
            val emailConfirmInput: EditText = layout.findViewById<EditText>(R.id.email_confirm)

            // Every check runs even after one fails, so all invalid fields show their errors at
            // once.
            var validForm = true

            if (firstNameInput.text.toString().trim() == "") {
                validForm = false
                val errMessage = activity?.resources?.getString(R.string.emptyFieldError)
                firstNameInput.setError(errMessage)
            }

            if (lastNameInput.text.toString().trim() == "") {
                validForm = false
                val errMessage = activity?.resources?.getString(R.string.emptyFieldError)
                lastNameInput.setError(errMessage)

            }

            if (emailInput.text.toString().trim() == "") {
                validForm = false
                val errMessage = activity?.resources?.getString(R.string.emptyFieldError)
                emailInput.setError(errMessage)

            }

            if (emailConfirmInput.text.toString().trim() == "") {
                validForm = false
                val errMessage = activity?.resources?.getString(R.string.emptyFieldError)
                emailConfirmInput.setError(errMessage)

            }

            if (emailConfirmInput.text.toString().trim() != emailInput.text.toString().trim()) {
                validForm = false
                val errMessage = activity?.resources?.getString(R.string.invalidFieldError)
                emailConfirmInput.setError(errMessage)

            }


            if (validForm) {

                // The HUD is shown without a mask, so the screen behind it is not dimmed or
                // blocked by it.
                val modalLoading = CustomSVProgressHUD(ctx)
                modalLoading!!.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

                // The button is disabled to stop repeat taps, and dismissing the popup also runs
                // the blur-removing dismiss listener.
                layout.findViewById<Button>(R.id.btn_register).setEnabled(false)
                mPopupWindow?.dismiss()

                // After 1000 ms the current user is read again; if it is null by then, nothing is
                // saved and only the HUD is closed.
                Handler(Looper.getMainLooper()).postDelayed({
                    val activeUser: User? = UsersService.getCurrentUser()

                    if (activeUser != null) {
                        // The untrimmed field text is sent; on success the subscription is saved
                        // with the email, 1 and receiveInfo, and the HUD closes whether that call
                        // succeeds or fails.
                        UsersService.saveUser(
                            activeUser,
                            firstNameInput.text.toString(),
                            lastNameInput.text.toString(),
                            emailInput.text.toString(),
                            success = {

                                SubscriptionService.save(
                                    emailInput.text.toString(),
                                    1, receiveInfo,
                                    onSuccess = {
                                        modalLoading!!.dismiss()
                                    },
                                    onError = {
                                        modalLoading!!.dismiss()
                                    }
                                )
                            },
                            error = {
                                modalLoading!!.dismiss()
                                Handler(Looper.getMainLooper()).postDelayed({
                                    // On a save error the alert appears 500 ms after the HUD
                                    // closes, titled "Error" with the genericError text.
                                    val errMessage =
                                        activity?.resources?.getString(R.string.genericError)!!
                                    CustomAlert(ctx, "Error", errMessage).show()
                                }, 500)

                            })


                    } else {
                        // No HUD dismissal happens anywhere else on this path, so without this
                        // line it would stay shown.
                        modalLoading!!.dismiss()
                    }

                }, 1000)

                // The button is re-enabled 2000 ms after the tap, whether or not the save has
                // finished; the layout outlives the dismissed popup.
                Handler(Looper.getMainLooper()).postDelayed({
                    layout.findViewById<Button>(R.id.btn_register).setEnabled(true)
                }, 2000)

            }

        });

    }

    /**
     * Any exception from the dismiss is ignored.
     */
    fun destroy () {
        try {
            mPopupWindow?.dismiss()
        } catch (e: Exception) {
        }
    }


    /**
     * Showing and blurring are in separate try blocks, so a failure to show the popup does not
     * stop the blur, and the reverse.
     */
    fun show () {


        try {
            // The window is made focusable so that the EditText fields can take keyboard input.
            mPopupWindow?.isFocusable = true
            mPopupWindow?.showAtLocation(activity?.findViewById<LinearLayout>(R.id.root_main), Gravity.CENTER, 0, 0)
        } catch (e: Exception) {
        }
        // The blur uses radius 25, sampling 2 and an overlay of argb(66, 0, 0, 0), drawn onto
        // root_main behind the popup.
        try {
            Blurry.with(ctx)
                .radius(25)
                .sampling(2)
                .color(Color.argb(66, 0, 0, 0))
                .onto(activity?.findViewById<LinearLayout>(R.id.root_main))
        } catch (e: Exception) {
        }


    }


}
