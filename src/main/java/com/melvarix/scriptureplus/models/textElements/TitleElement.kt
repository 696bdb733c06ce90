/*
 * Builds the styled text for a heading at one of four levels, chosen by the type string given to
 * the secondary constructor. That constructor stores the chapter, text, type and margins and then
 * calls applyStyle, so the spannable is ready as soon as the object exists. The no-argument
 * constructor leaves spannable null until applyStyle is called. applyStyle loads a font for the
 * level, adds a font span and a relative size span over the whole text, and stores the result in
 * spannable.
 */
package com.melvarix.scriptureplus.models.textElements

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

import androidx.core.content.res.ResourcesCompat

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomTypefaceSpan
import com.melvarix.scriptureplus.models.Chapter
import com.squareup.picasso.RequestCreator

class TitleElement(): Element {
    override var chapter: Chapter? = null
    override var pRequestCreator: RequestCreator? = null
    override var spannable: SpannableString? = null
    override var spannableStringBuilder: SpannableStringBuilder? = null
    override var text: String? = ""
    override var prefixChapter: String? = ""
    override var prefixVerse: String? = ""
    override var marginTop: Int? = 0
    override var marginBottom: Int? = 0
    override var addLastSpace: Int? = 0
    override var prose: Boolean? = false
    /**
     * Private and read only by applyStyle; a value other than the four constants gets no font span
     * and a size factor of 1.
     */
    private var type: String? = null

    constructor(chapter: Chapter, text: String, type: String, marginTop: Int, marginBottom: Int): this() {
        this.chapter = chapter
        this.text = text
        this.type = type
        this.marginTop = marginTop
        this.marginBottom = marginBottom
        applyStyle()
    }

    companion object {
        const val TITLE_1 = "title1"
        const val TITLE_2 = "title2"
        const val TITLE_3 = "title3"
        const val TITLE_4 = "title4"
    }

    override fun applyStyle() {
        var sizeChange = 1F
        var style: CharacterStyle? = null

        val spannableString = SpannableString(text)
        // Level table: title1 uses charter_bold at 1.65x, title2 uses sf_ui_text_semibold at 1.2x,
        // title3 uses the same font at 1.1x, and title4 uses charter_bold at 0.95x.
        when(type) {
            TITLE_1 -> {
                val typeface = ResourcesCompat.getFont(Application.instance.baseContext, R.font.charter_bold)
                // StyleSpan carries only the style flags of the loaded font, such as bold, not the
                // font face itself, unlike the CustomTypefaceSpan used for title2 and title3.
                style = StyleSpan(typeface!!.style)
                spannableString.setSpan(style, 0,
                    AppRun.checkZero(text!!.length), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                sizeChange = 1.65F
            }
            TITLE_2 -> {
                val typeface = ResourcesCompat.getFont(Application.instance.baseContext, R.font.sf_ui_text_semibold)
                style =
                    CustomTypefaceSpan(
                        "",
                        typeface!!
                    )
                spannableString.setSpan(style, 0,
                    AppRun.checkZero(text!!.length), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                sizeChange = 1.2F
            }
            TITLE_3 -> {
                // Only title3 swallows failures while loading the font or setting the span; the
                // text then has no font span but still gets its 1.1 size below.
                try {
                    val typeface = ResourcesCompat.getFont(Application.instance.baseContext, R.font.sf_ui_text_semibold)
                    style =
                        CustomTypefaceSpan(
                            "",
                            typeface!!
                        )
                    spannableString.setSpan(style, 0,
                        AppRun.checkZero(text!!.length), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                } catch (e: Exception) { }
                sizeChange = 1.1F
            }
            TITLE_4 -> {
                val typeface = ResourcesCompat.getFont(Application.instance.baseContext, R.font.charter_bold)
                style = StyleSpan(typeface!!.style)
                spannableString.setSpan(style, 0,
                    AppRun.checkZero(text!!.length), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                sizeChange = 0.95F
            }
        }

        // Set for every type, after the when, so an unknown type still gets a span with factor 1F.
        // Unlike the font spans, which are INCLUSIVE_INCLUSIVE, this span is EXCLUSIVE_EXCLUSIVE.
        spannableString.setSpan(RelativeSizeSpan(sizeChange), 0,
            AppRun.checkZero(text!!.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Assigned last, so if any step above throws, spannable is not updated.
        spannable = spannableString
    }
}
