/*
 * Builds and shows a full-screen popup with a passage: a tappable reference heading followed by
 * each entry from a JSON array, all rendered as one styled SpannableStringBuilder. Both the
 * heading and the read-full-chapter button go through a local helper that closes the popup and
 * opens the passage's local URL with an ACTION_VIEW intent. Only the button also runs the caller's
 * callback. The close icon and the area outside the card just dismiss the popup.
 */
package com.melvarix.scriptureplus.modal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomTypefaceSpan
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

import org.json.JSONArray
import org.json.JSONObject

class VerseSOD(ctx: Context, view: View, sod: String, list: JSONArray, callback: () -> Unit) {

    /**
     * It is assigned in init before any listener can run, so the helper and the click handlers can
     * always dismiss it.
     */
    lateinit var mPopupWindow: PopupWindow

    init {
        // The popup is dismissed even when no URL can be built, in which case nothing is opened.
        // The stored preference marks that the verse screen was entered from a reading plan.
        fun goToFullChapter(sod: VerseSOD, reference: String, context: Context) {
            sod.mPopupWindow.dismiss()
            val url = AppRun.createLocalUrlFromReference(reference)
            if (!url.isNullOrEmpty()) {
                AppRun.setPreferenceString("verseReferrer", "reading_plan")
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                context.startActivity(intent)
            }
        }

        val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contactView: View = inflater.inflate(R.layout.template_modal_sod_verse, null)
        mPopupWindow = PopupWindow(contactView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        val spannableBuilder = SpannableStringBuilder()
        var textValue: TextView = contactView.findViewById(R.id.verse)

        // The reference ends in a newline so the heading sits on its own line. This same string,
        // newline included, is what gets passed on when navigating.
        val reference = SectionContents(JSONObject()).translateReference(sod) + "\n"
        spannableBuilder.append(reference)
        // Each span covers only the text just appended, from the length before the append to the
        // current length. For example, if the builder holds 20 characters after a 12-character
        // reference is appended, the spans cover positions 8 to 20.
        spannableBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(textView: View) {
                goToFullChapter(this@VerseSOD, reference, ctx)
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // This removes the underline that ClickableSpan draws by default, so the link
                // colour applied below is the only visual cue.
                ds.isUnderlineText = false
            }
        }, AppRun.checkZero(spannableBuilder.length - reference.length), AppRun.checkZero(spannableBuilder.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableBuilder.setSpan(RelativeSizeSpan(1.2f), AppRun.checkZero(spannableBuilder.length - reference.length), AppRun.checkZero(spannableBuilder.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val boldTypeface = ResourcesCompat.getFont(Application.instance.baseContext, R.font.sf_ui_text_semibold)
        spannableBuilder.setSpan(CustomTypefaceSpan("", boldTypeface!!), AppRun.checkZero(spannableBuilder.length - reference.length), AppRun.checkZero(spannableBuilder.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableBuilder.setSpan(ForegroundColorSpan(ContextCompat.getColor(Application.instance.baseContext, AppRun.resolveResourceCustom("ColorHyperLink"))), AppRun.checkZero(spannableBuilder.length - reference.length), AppRun.checkZero(spannableBuilder.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A space and a newline shrunk to a tenth of the normal size make a thin gap line; the
        // span covers just those 2 characters.
        spannableBuilder.append(" \n")
        spannableBuilder.setSpan(RelativeSizeSpan(0.1f), AppRun.checkZero(spannableBuilder.length - 2), AppRun.checkZero(spannableBuilder.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        for (index in 0 until list.length()) {
            val section: JSONObject = list!!.getJSONObject(index)
            // Entries whose "t" is missing or null are skipped entirely, including their "n"
            // prefix.
            if (!section.isNull("t")) {
                // The "n" value is printed before the text as a smaller, coloured prefix followed
                // by a space.
                val text = "${section.getInt("n")} "
                spannableBuilder.append(text)
                spannableBuilder.setSpan(ForegroundColorSpan(ContextCompat.getColor(ctx,R.color.colorSelectedString)), AppRun.checkZero(spannableBuilder.length - text.length), AppRun.checkZero(spannableBuilder.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableBuilder.setSpan(RelativeSizeSpan(0.8f), AppRun.checkZero(spannableBuilder.length - text.length), AppRun.checkZero(spannableBuilder.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                val verse = section.getString("t")
                val clearedVerse = AppRun.clearText(verse)
                // Paragraph and section marks and embedded newlines are stripped so that each
                // entry renders as a single line of text ending in exactly one newline.
                spannableBuilder.append(clearedVerse.replace("¶","").replace("§","").replace("\n","") + "\n")
                spannableBuilder.append(" \n")
                spannableBuilder.setSpan(RelativeSizeSpan(0.1f), AppRun.checkZero(spannableBuilder.length - 2), AppRun.checkZero(spannableBuilder.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        textValue.text = spannableBuilder
        // LinkMovementMethod is needed for taps on the ClickableSpan to reach its onClick.
        textValue.movementMethod = LinkMovementMethod.getInstance()
        // Font size and line spacing come from AppRun's scaling helpers, applied to base values of
        // 17 sp and 8 dp.
        textValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
        textValue.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8F), Application.instance.resources.displayMetrics), 1F)
        val buttonGoFullChapter: TextView = contactView.findViewById(R.id.btn_read_full_chapter)
        buttonGoFullChapter.setOnClickListener {
            goToFullChapter(this, reference, ctx)
            // The callback runs after navigation has started, and only for this button, not for
            // the heading link.
            callback()
        }
        contactView.findViewById<ImageView>(R.id.close).setOnClickListener {
            mPopupWindow.dismiss()
        }
        contactView.findViewById<LinearLayout>(R.id.exterior).setOnClickListener {
            mPopupWindow.dismiss()
        }
        try {
            mPopupWindow.showAtLocation(view, Gravity.CENTER,0,0)
        }
        catch (_: Exception) {}
    }
}
