/*
 * Represents an image in a chapter. The URL is kept in text, and a Picasso request for it is
 * prepared; spannable stays null.
 */
package com.melvarix.scriptureplus.models.textElements

import android.text.SpannableString
import android.text.SpannableStringBuilder

import com.melvarix.scriptureplus.models.Chapter
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

class ImageElement() : Element {
    override var chapter: Chapter? = null
    override var pRequestCreator: RequestCreator? = null
    override var spannable: SpannableString? = null
    override var spannableStringBuilder: SpannableStringBuilder? = null
    override var text: String? = ""
    override var prefixChapter: String? = ""
    override var prefixVerse: String? = ""
    /**
     * The default top margin is negative, unlike the zero used by HeadnoteElement.
     */
    override var marginTop: Int? = -20
    override var marginBottom: Int? = 0
    override var addLastSpace: Int? = 0
    override var prose: Boolean? = false

    constructor(chapter: Chapter, url: String) : this() {
        this.chapter = chapter
        this.text = url
        // Picasso.get().load only builds a RequestCreator; no image is fetched until that request
        // is later targeted.
        this.pRequestCreator = Picasso.get().load(url)
    }
}
