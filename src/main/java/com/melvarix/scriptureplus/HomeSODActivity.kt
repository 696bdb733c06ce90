/*
 * Renders the scripture of the day from two string extras: a reference and a JSON array of verses.
 * All text is built into one SpannableStringBuilder. A translated reference heads it as a
 * tappable, enlarged, semibold, link-coloured line. Each verse with text follows as a small
 * coloured number and its cleaned text. Every block ends with a shrunken " \n" spacer line.
 * Tapping the header turns the reference into a local URL and opens it with ACTION_VIEW, after
 * recording "reading_plan" as the verse referrer.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomTypefaceSpan
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

import org.json.JSONArray
import org.json.JSONObject

class HomeSODActivity : ApplicationAppCompatActivityWithActionBar() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_reading_plan_gallery_references)
        actionBarTitle.text = resources.getString(R.string.sod)

        // If either extra is missing, nothing is rendered and the text view keeps its layout
        // content.
        if (intent.getSerializableExtra("sod_ref") != null && intent.getSerializableExtra("sod_verses") != null) {

            val description_view = findViewById<TextView>(R.id.description)
            val section_reference = intent.getStringExtra("sod_ref")!!
            val section_verses = intent.getStringExtra("sod_verses")!!
            // Malformed JSON throws here. Each element must be an object with an int "n" and an
            // optional "t".
            val jsonArray = JSONArray(section_verses)

            val ssb = SpannableStringBuilder()
            // A SectionContents is built from an empty object only to reach translateReference.
            val section_content = SectionContents(JSONObject())
            // The trailing newline is part of the header, so the spans cover it and the click
            // handler passes it on. For example, "John 3:16\n" is 10 chars and the spans run from
            // 0 to 10.
            var section_reference_view = section_content.translateReference(section_reference) + "\n"

            ssb.append(section_reference_view)
            // The four header spans use the same bounds, from ssb.length minus the header length
            // to ssb.length, which is exactly the text just appended.
            ssb.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The underline is removed, and the link look comes only from the
                    // ForegroundColorSpan added below.
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    val internalURL = AppRun.createLocalUrlFromReference(section_reference_view)

                    // A null or empty URL means the tap is ignored.
                    if (!internalURL.isNullOrEmpty()) {
                        // The referrer preference is written before startActivity so it is already
                        // set when the target screen opens.
                        AppRun.setPreferenceString("verseReferrer", "reading_plan")
                        val openURL = Intent(Intent.ACTION_VIEW)
                        openURL.data = Uri.parse(internalURL)
                        startActivity(openURL)
                    }
                }
            }, AppRun.checkZero(ssb.length - section_reference_view.length), AppRun.checkZero(ssb.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(RelativeSizeSpan(1.2f), AppRun.checkZero(ssb.length - section_reference_view.length), AppRun.checkZero(ssb.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val typeface = ResourcesCompat.getFont(Application.instance.baseContext, R.font.sf_ui_text_semibold)!!
            ssb.setSpan(CustomTypefaceSpan("", typeface), AppRun.checkZero(ssb.length - section_reference_view.length), AppRun.checkZero(ssb.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(Application.instance.baseContext, AppRun.resolveResourceCustom("ColorHyperLink"))),
                AppRun.checkZero(ssb.length - section_reference_view.length),
                AppRun.checkZero(ssb.length),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            ssb.append(" \n")
            // The 0.1 scale on the two spacer chars turns a full blank line into a thin gap
            // between blocks.
            ssb.setSpan(RelativeSizeSpan(0.1f), AppRun.checkZero(ssb.length - 2), AppRun.checkZero(ssb.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            for (verse in 0 until jsonArray.length()) {
                val verseDetail = jsonArray.getJSONObject(verse)

                // Verses whose "t" is null or absent are skipped entirely, number included.
                if (!verseDetail.isNull("t")) {
                    // Verse 16 gives "16 " of length 3, so the colour and 0.8 size spans cover the
                    // last 3 chars.
                    val verse_number_value = verseDetail.getInt("n").toString() + " "
                    ssb.append(verse_number_value)

                    ssb.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorSelectedString)),
                        AppRun.checkZero(ssb.length - verse_number_value.length),
                        AppRun.checkZero(ssb.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ssb.setSpan(RelativeSizeSpan(0.8f), AppRun.checkZero(ssb.length - verse_number_value.length), AppRun.checkZero(ssb.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // The ¶ and § markers and inner newlines are removed so each verse forms one
                    // paragraph ended by a single "\n".
                    ssb.append(AppRun.clearText(verseDetail.getString("t")).replace("¶", "").replace("§", "").replace("\n", "") + "\n")

                    ssb.append(" \n")
                    ssb.setSpan(RelativeSizeSpan(0.1f), AppRun.checkZero(ssb.length - 2), AppRun.checkZero(ssb.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }


            // The movement method is required for the header's ClickableSpan to receive taps.
            description_view.text = ssb
            description_view.movementMethod = LinkMovementMethod.getInstance()
            // This sets the base size. RelativeSizeSpans scale from it, so the header is 1.2 times
            // and verse numbers are 0.8 times whatever calculateFontSize returns for 17.
            description_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17.toFloat()))
            // The extra line spacing is converted from dip to pixels, and the multiplier of 1f
            // leaves the normal line height unchanged.
            description_view.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8.toFloat()),
                Application.instance.resources.displayMetrics), 1f)

        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "ScriptureOfDayView", "Scripture Of Day View", null)
    }

    /**
     * Up is handled as Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }
}
