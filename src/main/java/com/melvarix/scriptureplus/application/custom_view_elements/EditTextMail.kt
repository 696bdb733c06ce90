/*
 * An EditText that, on devices whose Build.MANUFACTURER is exactly "Xiaomi", switches its input
 * type to email-address text with the visible-password variation. On all other devices it behaves
 * as the plain AppCompatEditText.
 */
package com.melvarix.scriptureplus.application.custom_view_elements

import android.content.Context
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class EditTextMail: AppCompatEditText {
    constructor(context: Context) : super(context) {
        if(Build.MANUFACTURER == "Xiaomi"){
            // This runs after super has applied the XML attributes, so on those devices it
            // overrides any inputType set in the layout. The manufacturer match is case-sensitive.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if(Build.MANUFACTURER == "Xiaomi"){
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle){
        if(Build.MANUFACTURER == "Xiaomi"){
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
    }
}
