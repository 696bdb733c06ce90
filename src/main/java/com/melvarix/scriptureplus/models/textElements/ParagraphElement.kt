/*
 * Builds one styled paragraph from a list of verse elements, for display and for opening verses in
 * the study panel. The second constructor walks the elements in order and appends chapter
 * prefixes, verse prefixes and verse bodies to a SpannableStringBuilder. Each append is repeated
 * on a plain string, so offsets into that string also locate the same characters in the builder.
 * Each body gets a click span, optional red-lettering spans and, once any element is prose,
 * paragraph-wide prose styling. The plain text and the builder end up in text and
 * spannableStringBuilder, and applyStyle runs last.
 */
package com.melvarix.scriptureplus.models.textElements

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

import androidx.core.content.ContextCompat

import com.melvarix.scriptureplus.MainActivity
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.TopAlignSuperScriptSpan
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomClickableSpan
import com.melvarix.scriptureplus.models.Chapter
import com.squareup.picasso.RequestCreator

import org.json.JSONArray

class ParagraphElement : Element {

    /**
     * Only chapter, text and spannableStringBuilder are filled by the constructors here;
     * pRequestCreator and spannable stay null.
     */
    override var chapter: Chapter? = null
    override var pRequestCreator: RequestCreator? = null
    override var spannable: SpannableString? = null
    override var spannableStringBuilder: SpannableStringBuilder? = null
    override var text: String? = null
    override var prefixChapter: String?
    override var prefixVerse: String?
    override var marginTop: Int?
    override var marginBottom: Int?
    override var addLastSpace: Int?
    override var prose: Boolean?

    constructor() {
        // These non-null defaults matter: the second constructor reads prose with !! and keeps it
        // false unless an element is prose, and marginBottom stays 0 unless an element asks for a
        // last space.
        this.prefixChapter = ""
        this.prefixVerse = ""
        this.marginTop = 0
        this.marginBottom = 0
        this.addLastSpace = 0
        this.prose = false
    }

    // string, spanable, styles
    constructor(chapter: Chapter, elements: ArrayList<VerseElement>) : this() {

        this.chapter = chapter
        text = ""

        val builder = SpannableStringBuilder()
        // keeper mirrors the builder's characters, and lastSpacing records whether any element had
        // addLastSpace above zero.
        var keeper = ""
        var lastSpacing = 0

        for (element in elements) {
            // Any exception inside one element drops the rest of that element's work, but text
            // already appended stays in the builder.
            try {
                // An element with null text is skipped whole, prefixes included; textCheckA keeps
                // the body so its start can be found as keeper.length minus its length.
                var textCheckA = element.text ?: continue
                if (element.addLastSpace!! > 0) lastSpacing = 1
                // Prose is sticky: one prose element makes the whole paragraph prose.
                if (element.prose!!) prose = true
                if (element.prefixChapter != "") {
                    builder.append(element.prefixChapter)
                    // The spans cover the last prefixChapter.length characters, which is the
                    // prefix just appended; with the builder at "abc" and prefix "12" the range is
                    // 3 to 5.
                    builder.setSpan(
                        StyleSpan(Typeface.BOLD)
                        , AppRun.checkZero(builder.length -
                                (element.prefixChapter?.length ?: 0))
                        , AppRun.checkZero(builder.length)
                        , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        RelativeSizeSpan(1.5f)
                        , AppRun.checkZero(builder.length -
                                (element.prefixChapter?.length ?: 0))
                        , AppRun.checkZero(builder.length)
                        , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    keeper += element.prefixChapter
                }
                if (element.prefixVerse != "") {
                    // A body starting with a newline has that newline moved in front of the verse
                    // prefix and removed from both element.text and textCheckA, so the body
                    // offsets still line up. This changes the caller's element, and empty text
                    // throws here and skips the element.
                    if (element.text!!.subSequence(0, 1) == "\n") {
                        builder.append("\n" + element.prefixVerse)
                        keeper += "\n" + element.prefixVerse
                        element.text = element.text?.removePrefix("\n")
                        textCheckA = textCheckA.removePrefix("\n")
                    } else if (element.marginTop == 1 && AppRun.getPreferenceBoolean("enable_verse_number", true)!!) {
                        builder.append("" + element.prefixVerse)
                        keeper += "" + element.prefixVerse
                        builder.append(" ")
                        builder.setSpan(RelativeSizeSpan(1.8f)
                                , AppRun.checkZero(builder.length - 1)
                                , AppRun.checkZero(builder.length)
                                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        keeper += " "
                    } else {
                        builder.append(element.prefixVerse)
                        keeper += element.prefixVerse
                    }
                    val textColor = ContextCompat.getColor(Application.instance.baseContext, R.color.colorSelectedString)
                    // Both spans cover the last prefixVerse.length characters of the builder.
                    builder.setSpan(
                        ForegroundColorSpan(textColor)
                        , AppRun.checkZero(builder.length -
                                (element.prefixVerse?.length ?: 0))
                        , AppRun.checkZero(builder.length)
                        , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        TopAlignSuperScriptSpan()
                        , AppRun.checkZero(builder.length -
                                (element.prefixVerse?.length ?: 0))
                        , AppRun.checkZero(builder.length)
                        , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                builder.append(element.text)
                keeper += element.text
                // Elements without a verse get no click span or red lettering.
                val textId = element.verse?.id ?: continue
                // The click range is the body alone: with keeper at 20 characters and a
                // 15-character body, it spans 5 to 20. Clicking opens the verse with a label of
                // chapter.findDs() plus ":verseN" for the extra sub-book type, and otherwise the
                // sub-book name plus " chapter:verse".
                builder.setSpan(
                    CustomClickableSpan(textId, element.verse!!, element.chapter!!
                        , {
                            MainActivity.instance.studyPanel.loadContentOnVerse(
                                chapter
                                , element.verse!!
                                , if (chapter.parentSubBook?.first()?.type == AppRun.subBookTypeExtra) chapter.findDs() + ":${element.verseN}"
                                else chapter.parentSubBook?.first()?.findName() + " ${chapter.number}:${element.verseN}"
                            )
                        }
                    )
                    , AppRun.checkZero(keeper.length - textCheckA.length)
                    , AppRun.checkZero(keeper.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Each non-empty name is searched from the start of this body. Every match is
                // coloured, and it is also bolded unless this or an earlier element has made the
                // paragraph prose. A JSON parse failure goes to the catch below.
                if (AppRun.getPreferenceBoolean("enable_red_lettering_names", true)!!) {
                    val array = JSONArray(element.verse?.words_names)
                    for (i in 0 until array.length()) {
                        val word = array.getString(i)
                        // Skipping the empty string matters because indexOf("") returns the same
                        // index each time, so the while loop would never end.
                        if (word == "") continue
                        var tempIndex = keeper.indexOf(word, (keeper.length - textCheckA.length))
                        while (tempIndex >= 0) {
                            builder.setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(Application.instance.baseContext,
                                        AppRun.resolveResourceCustom("RedLettering")
                                    )
                                )
                                , AppRun.checkZero(tempIndex)
                                , AppRun.checkZero(tempIndex + word.length)
                                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            if (!prose!!) {
                                builder.setSpan(
                                    StyleSpan(Typeface.BOLD)
                                    , AppRun.checkZero(tempIndex)
                                    , AppRun.checkZero(tempIndex + word.length)
                                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            // The search resumes after the match, so overlapping occurrences are
                            // not marked.
                            tempIndex = keeper.indexOf(word, tempIndex + word.length)
                        }
                    }
                }
                // Listed words have their backslashes removed before matching and are coloured
                // only, never bolded.
                if (AppRun.getPreferenceBoolean("enable_red_lettering_words", true)!!) {
                    val array = JSONArray(element.verse?.words_words)
                    for (i in 0 until array.length()) {
                        var word = array.getString(i)
                        word = word.replace("\\", "")
                        if (word == "") continue
                        var tempIndex = keeper.indexOf(word, (keeper.length - textCheckA.length))
                        while (tempIndex >= 0) {
                            builder.setSpan(
                                ForegroundColorSpan(ContextCompat.getColor(
                                    Application.instance.baseContext
                                    , AppRun.resolveResourceCustom("RedLettering")
                                ))
                                , AppRun.checkZero(tempIndex)
                                , AppRun.checkZero(tempIndex + word.length)
                                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            tempIndex = keeper.indexOf(word, (tempIndex + word.length))
                        }
                    }
                }
            } catch (e: Exception) {
                // an element that cannot be rendered is skipped
            }
        }
        try {
            // For a prose paragraph the prose colour and a normal style cover every character from
            // 0 to the end of keeper.
            if (prose!!) {
                builder.setSpan(
                    ForegroundColorSpan(AppRun.resolveResourceCustom("ColorTextFontProse"))
                    , 0
                    , AppRun.checkZero(keeper.length)
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    StyleSpan(Typeface.NORMAL)
                    , 0
                    , AppRun.checkZero(keeper.length)
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } catch (e: Exception) {
            // prose styling is optional
        }
        // Any element with addLastSpace above zero gives the paragraph a bottom margin of 250.
        if (lastSpacing != 0) marginBottom = 250
        // text gets the unstyled mirror, while the styled result lives in spannableStringBuilder.
        text = keeper
        spannableStringBuilder = builder
        applyStyle()
    }

    /**
     * This is a no-op here, called at the end of the constructor.
     */
    override fun applyStyle() {}

}
