/*
 * Renders a reading-plan references item into an existing view: it parses the item's JSON detail,
 * loads the large image with Glide, and builds one styled SpannableStringBuilder for the
 * description TextView. All of the work happens in the constructor, so creating the object is the
 * whole binding step. Each "list" element can add a clickable reference heading ("r"), followed by
 * verse entries ("cs") that may carry section headings and red-lettered names and words. Every
 * span is placed by measuring back from the builder's current length, so each append must come
 * directly before its setSpan calls.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.content

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomTypefaceSpan
import com.melvarix.scriptureplus.modal.PhotoFullWindow
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

import org.json.JSONArray
import org.json.JSONObject

class ContentReferences(
    val context: Context,
    val view: ViewGroup,
    val item: SectionContents
) {

    init {
        // Parsing is not inside the try block, so a malformed json_detail_object throws out of the
        // constructor before any view is touched.
        val detail_object = JSONObject(item.json_detail_object)

        val description = view.findViewById<TextView>(R.id.description)
        val image = view.findViewById<ImageView>(R.id.image)

        // Get Device resolution X for Glide
        val metrics = DisplayMetrics()
        val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The screen width in pixels from these metrics becomes the Glide target width, so the
        // inline image is sized to the full display width.
        wm.defaultDisplay.getMetrics(metrics)

        // Set image url
        var image_url = item.getURLOfImage("l")

        // Load image
        try {
            // Set image to image view
            if (image_url.equals("")) {
                // An empty URL hides the image view instead of showing the placeholder, and only a
                // non-empty URL starts a Glide load.
                image.isVisible = false
            } else {
                image.isVisible = true
                Glide.with(Application.instance.baseContext)
                    .load(image_url)
                    .centerInside()
                    .placeholder(R.drawable.image_loading)
                    .apply(RequestOptions().override(metrics.widthPixels, 0))
                    .into(image)
            }
        } catch (e : Exception) {
            // Exceptions raised while building the Glide request are only logged, so the
            // description below is still built.
            e.printStackTrace()
        }

        // Set OnClickListener for popup big image
        image.setOnClickListener {
            // The popup asks the item for the "xl" URL, which is separate from the "l" URL shown
            // inline.
            PhotoFullWindow(context, R.layout.template_popup_photo_full, view, item.getURLOfImage("xl"))
        }

        // Without a "list" entry, the description TextView keeps whatever text, size and movement
        // method it already had.
        if (!detail_object.isNull("list")) {

            // getString returns the array's JSON text, which is parsed again here, so "list" may
            // hold either a real array or a string that contains one.
            val list = JSONArray(detail_object.getString("list").toString())
            val description_sb = SpannableStringBuilder()

            for (i in 0 until list.length()) {

                val element = list.getJSONObject(i)

                // The reference heading is appended before the element's verses, so each element
                // reads as a title line followed by its passage.
                if (!element.isNull("r")) {

                    // Readable reference - create clickable verse string
                    val readable_reference = element.getString("r")

                    // set content
                    val verse = item.translateReference(readable_reference) + "\n"
                    // The heading ends with a newline, so the spans below cover the whole line.
                    // For example, with 10 characters already built and an 8-character verse
                    // string, the builder grows to 18 and each span runs from 10 to 18.
                    description_sb.append(verse)

                    // The click handler reads "r" again from the captured element and turns it
                    // into a local URL through AppRun. It then fires an ACTION_VIEW intent, and a
                    // null or empty URL makes the tap do nothing.
                    description_sb.setSpan(object : ClickableSpan() {
                        override fun onClick(view: View) {
                            val readable_reference = element.getString("r")
                            val url = AppRun.createLocalUrlFromReference(readable_reference)
                            if (!url.isNullOrEmpty()) {
                                // Written before startActivity, so the "reading_plan" referrer is
                                // already stored when the verse screen opens.
                                AppRun.setPreferenceString("verseReferrer", "reading_plan")
                                val browserIntent = Intent(Intent.ACTION_VIEW)
                                browserIntent.data = android.net.Uri.parse(url)
                                context.startActivity(browserIntent)
                            }
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // Set after the super call, so the default ClickableSpan underline is
                            // removed while the rest of the link paint stays.
                            ds.isUnderlineText = false
                        }
                    }, AppRun.checkZero(description_sb.length - verse.length), AppRun.checkZero(description_sb.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // Set font size for title
                    description_sb.setSpan(RelativeSizeSpan(1.2F),
                        AppRun.checkZero(description_sb.length - verse.length),
                        AppRun.checkZero(description_sb.length),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // Set title font
                    val semibold_font = ResourcesCompat.getFont(Application.instance.baseContext, R.font.sf_ui_text_semibold)
                    // getFont can return null, and the non-null assertion makes a missing font
                    // resource throw here.
                    description_sb.setSpan(CustomTypefaceSpan("", semibold_font!!),
                        AppRun.checkZero(description_sb.length - verse.length),
                        AppRun.checkZero(description_sb.length),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // Set color of link
                    description_sb.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(Application.instance.baseContext, AppRun.resolveResourceCustom("ColorHyperLink"))),
                        AppRun.checkZero(description_sb.length - verse.length),
                        AppRun.checkZero(description_sb.length),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // Add interline
                    description_sb.append(" \n")

                    // Make small size
                    description_sb.setSpan(
                        RelativeSizeSpan(0.1F),
                        AppRun.checkZero(description_sb.length - 2),
                        AppRun.checkZero(description_sb.length),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // "cs" holds this element's verse entries. Each entry may add a section heading, a
                // numbered verse line and red-lettering spans, in that order.
                if (!element.isNull("cs")) {

                    val cs = element.getJSONArray("cs")

                    for (j in 0 until cs.length()) {

                        val cs_element = cs.getJSONObject(j)

                        if (!cs_element.isNull("h")) {
                            // Only an "h2" key inside "h" produces output; any other heading key
                            // is ignored.
                            val h = cs_element.getJSONObject("h")

                            if (!h.isNull("h2")) {
                                // set content
                                val h2 = h.getString("h2") + "\n"
                                // The heading is bold at 1.1 times size. It is followed by the
                                // same spacer used after reference lines and verses: a 0.1-size
                                // span over the last two characters, " \n", leaves a narrow gap
                                // instead of a full blank line.
                                description_sb.append(h2)

                                // Set Bold for H2
                                description_sb.setSpan(StyleSpan(Typeface.BOLD),
                                    AppRun.checkZero(description_sb.length - h2.length),
                                    AppRun.checkZero(description_sb.length),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )

                                // Set font size for h2
                                description_sb.setSpan(RelativeSizeSpan(1.1F),
                                    AppRun.checkZero(description_sb.length - h2.length),
                                    AppRun.checkZero(description_sb.length),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                                // Add interline
                                description_sb.append(" \n")

                                // Make small size
                                description_sb.setSpan(
                                    RelativeSizeSpan(0.1F),
                                    AppRun.checkZero(description_sb.length - 2),
                                    AppRun.checkZero(description_sb.length),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }

                        // This is recorded after any heading is appended, so the red-lettering
                        // searches below start at the verse number and never match heading text or
                        // earlier verses.
                        val verse_start = description_sb.length

                        // An entry with "t" must also have "n", because getInt throws if the verse
                        // number is missing. The verse text has its ¶ and § marks and inner
                        // newlines removed, so each verse stays on a single line.
                        if (!cs_element.isNull("t")) {

                            // Create Verses number
                            val verses_number = cs_element.getInt("n").toString() + " "
                            // The number and its trailing space are drawn at 0.8 size in the
                            // selected-string colour; verse 16, for example, becomes "16 ", a
                            // three-character span.
                            description_sb.append(verses_number)

                            // Set color for verses number
                            description_sb.setSpan(
                                ForegroundColorSpan(ContextCompat.getColor(Application.instance.baseContext, R.color.colorSelectedString)),
                                AppRun.checkZero(description_sb.length - verses_number.length),
                                AppRun.checkZero(description_sb.length),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                            // Set font size for verses number
                            description_sb.setSpan(
                                RelativeSizeSpan(0.8F),
                                AppRun.checkZero(description_sb.length - verses_number.length),
                                AppRun.checkZero(description_sb.length),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                            // Create string with text
                            description_sb.append(AppRun.clearText(cs_element.getString("t"))
                                .replace("¶", "")
                                .replace("§", "")
                                .replace("\n", "") + "\n")

                            // Add interline
                            description_sb.append(" \n")

                            // Make small size
                            description_sb.setSpan(
                                RelativeSizeSpan(0.1F),
                                AppRun.checkZero(description_sb.length - 2),
                                AppRun.checkZero(description_sb.length),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }

                        if (!cs_element.isNull("w")) {
                            // "w" holds two optional arrays: "n" for names, drawn red and bold,
                            // and "w" for words, drawn red only. Each array is applied only when
                            // its user preference is on, and both preferences default to true.
                            val words = cs_element.getJSONObject("w")

                            if (AppRun.getPreferenceBoolean("enable_red_lettering_names", true)!! &&
                                !words.isNull("n")
                            ) {
                                val names = words.getJSONArray("n")
                                for (k in 0 until names.length()) {
                                    val name = names.getString(k)
                                    // An empty name must be skipped. indexOf of an empty string
                                    // returns the start position itself, so end would equal index
                                    // and the loop would never end.
                                    if (name != "") {
                                        // The search starts where this verse begins and is
                                        // case-sensitive, so only this verse's text is marked.
                                        var index = description_sb.indexOf(name, verse_start, false)
                                        while (index >= 0) { // While found
                                            // For example, a 5-character name found at 40 gets
                                            // spans from 40 to 45, and the next search resumes at
                                            // 45, so every non-overlapping occurrence in the verse
                                            // is marked.
                                            val end = index + name.length
                                            description_sb.setSpan(
                                                ForegroundColorSpan(ContextCompat.getColor(Application.instance.baseContext, AppRun.resolveResourceCustom("RedLettering"))),
                                                AppRun.checkZero(index),
                                                AppRun.checkZero(end),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                            description_sb.setSpan(
                                                StyleSpan(Typeface.BOLD),
                                                AppRun.checkZero(index),
                                                AppRun.checkZero(end),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                            index = description_sb.indexOf(name, end, false)
                                        }
                                    }
                                }
                            }

                            if (AppRun.getPreferenceBoolean("enable_red_lettering_words", true)!! &&
                                !words.isNull("w")
                            ) {
                                val names = words.getJSONArray("w")
                                for (k in 0 until names.length()) {
                                    var name = names.getString(k)
                                    // Backslashes are stripped from each word before searching, so
                                    // a word that contains them is looked up without them.
                                    name = name.replace("\\", "")
                                    if (name != "") {
                                        var index = description_sb.indexOf(name, verse_start, false)
                                        while (index >= 0) { // While found
                                            val end = index + name.length
                                            description_sb.setSpan(
                                                ForegroundColorSpan(ContextCompat.getColor(Application.instance.baseContext, AppRun.resolveResourceCustom("RedLettering"))),
                                                AppRun.checkZero(index),
                                                AppRun.checkZero(end),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                            // Words receive only the red colour; unlike names,
                                            // they are not made bold.
                                            index = description_sb.indexOf(name, end, false)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Closes the element's verse group with an extra line break, which only
                    // elements that have "cs" receive.
                    description_sb.append("\n")
                }
            }

            // Set description
            description.text = description_sb
            // LinkMovementMethod routes taps on the text to the ClickableSpan on each reference
            // heading; without it, the headings would not respond.
            description.movementMethod = LinkMovementMethod.getInstance()
            // Size and line spacing are applied only inside the "list" branch, together with the
            // text.
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17F))
            // The extra spacing is given in dp and converted to pixels with the application's
            // display metrics, and the multiplier of 1 leaves the normal line height unchanged.
            description.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8F), Application.instance.resources.displayMetrics), 1F)
        }
    }
}
