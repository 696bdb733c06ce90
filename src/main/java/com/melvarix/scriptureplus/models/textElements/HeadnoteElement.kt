/*
 * Builds an italic headnote for a chapter. The secondary constructor cleans the text and stores
 * the chapter, then calls applyStyle to produce the spannable. An instance made with the
 * no-argument constructor has a null spannable until applyStyle is called.
 */
package com.melvarix.scriptureplus.models.textElements

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.Chapter
import com.squareup.picasso.RequestCreator

class HeadnoteElement() : Element {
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

    constructor (chapter: Chapter, text: String) : this() {
        // Every slash becomes a space before styling, so "a/b" is shown as "a b".
        this.text = text.replace("/", " ")
        this.chapter = chapter
        // This must run after text is assigned, because the span is sized from the cleaned text's
        // length.
        applyStyle()

    }
    override fun applyStyle() {
        spannable = SpannableString(text)
        // Italic covers the whole text from index 0; the end index is the length passed through
        // AppRun.checkZero.
        spannable!!.setSpan(StyleSpan(Typeface.ITALIC), 0,
                AppRun.checkZero(text!!.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
