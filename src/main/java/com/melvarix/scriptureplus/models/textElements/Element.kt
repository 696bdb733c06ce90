/*
 * Defines the common shape of a chapter's display element: the owning chapter, an optional Picasso
 * image request, styled text and its builder, chapter and verse prefixes, margins, a spacing value
 * and a prose flag.
 */
package com.melvarix.scriptureplus.models.textElements

import android.text.SpannableString
import android.text.SpannableStringBuilder

import com.melvarix.scriptureplus.models.Chapter
import com.squareup.picasso.RequestCreator

interface Element {
    var chapter: Chapter?
    var pRequestCreator: RequestCreator?
    var spannable: SpannableString?
    var spannableStringBuilder: SpannableStringBuilder?
    var text: String?
    var prefixChapter: String?
    var prefixVerse: String?
    var marginTop: Int?
    var marginBottom: Int?
    var addLastSpace: Int?
    var prose: Boolean?

    fun applyStyle() {
        // each element can do something with the text if they need to
    }
}
