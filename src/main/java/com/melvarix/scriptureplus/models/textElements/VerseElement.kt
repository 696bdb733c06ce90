/*
 * Turns one verse's raw text into display text and prefixes for the chapter and verse number,
 * driven by stored preferences and by the flags passed to the constructor. The text is split on
 * the paragraph mark, then one of three layouts is chosen: a verse that opens a paragraph, a verse
 * with breaks inside it, or plain text. The later prefix flags override whatever prefixes were
 * chosen earlier. applyStyle runs last, so it sees the final text, prefixes, margins and prose
 * flag.
 */
package com.melvarix.scriptureplus.models.textElements

import android.text.SpannableString
import android.text.SpannableStringBuilder

import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.Verse
import com.squareup.picasso.RequestCreator

class VerseElement(): Element {
    override var chapter: Chapter? = null
    override var pRequestCreator: RequestCreator? = null
    override var spannable: SpannableString? = null
    override var spannableStringBuilder: SpannableStringBuilder? = null
    override var prefixChapter: String? = ""
    override var prefixVerse: String? = ""
    override var text: String? = ""
    override var marginTop: Int? = 0
    override var marginBottom: Int? = 0
    override var addLastSpace: Int? = 0
    override var prose: Boolean? = false
    var verseN: Int? = 0
    var verse: Verse? = null

    /**
     * Example: firstVerse false, verse 5, verse numbers on, text "¶And God said" gives prefixVerse
     * "\n5" plus any indent, marginTop 1 and text "And God said".
     */
    constructor(chapter: Chapter, text: String, verse: Verse, verseNumber: Int, firstVerse: Boolean, prefix_number: Boolean, prefix_chaper: Boolean, addLastSpace: Boolean): this() {
        verseN = verseNumber
        this.chapter = chapter

        if (addLastSpace)
            // A true flag becomes the number 100 in addLastSpace; false keeps 0.
            this.addLastSpace = 100

        // "¶" marks paragraph breaks inside the verse text
        val aux = text.split("¶")

        val addChapterNumber = AppRun.getPreferenceBoolean("enable_chapter_number", true)!!

        var prefixChapter = ""
        // The chapter number is added only when the first parent sub-book's type differs from
        // AppRun.subBookTypeExtra. The `!!` throws when that type is missing.
        if (addChapterNumber && (AppRun.subBookTypeExtra != chapter.parentSubBook?.first()?.type!!))
            prefixChapter = "${chapter.number} "

        val addIdent = AppRun.getPreferenceBoolean("enable_chapter_indentation", false)!!
        var prefixIndent = ""
        if(addIdent)
            // The indentation is five spaces. It is prepended to the chapter prefix or to a
            // paragraph-opening verse prefix.
            prefixIndent = "     "

        var clearedText = text.trim()

        if (verseNumber == 1) {
            prefixVerse = " "
            this.prefixChapter = "$prefixIndent$prefixChapter"
        } else {
            val addVerseNumber = AppRun.getPreferenceBoolean("enable_verse_number", true)!!

            if (addVerseNumber) {
                // When the types match, prefixVerse keeps its default "" even with verse numbers
                // on.
                if (AppRun.subBookTypeExtra != chapter.parentSubBook?.first()?.type!!)
                    prefixVerse = " $verseNumber "
            } else
                prefixVerse = " "
        }


        // A leading "¶" makes aux[0] empty, meaning the verse starts a new paragraph, so the
        // prefixes from the branch above are rebuilt for that case.
        if (aux.size > 1 && aux[0] == "")  {
            if (!firstVerse) {
                marginTop = 1

                if (AppRun.getPreferenceBoolean("enable_verse_number", true)!!)
                    prefixVerse = "\n$prefixIndent$verseNumber"
                else
                    prefixVerse = "\n$prefixIndent"

                clearedText = aux[1].trim()
            }
            else {
                if (verseNumber == 1) {
                    prefixVerse = if (AppRun.getPreferenceBoolean("enable_chapter_number", true)!!) " " else ""
                    this.prefixChapter = "$prefixIndent$prefixChapter"
                    clearedText = aux[1].trim()

                } else {
                    if (AppRun.getPreferenceBoolean("enable_verse_number", true)!!)
                        prefixVerse = "$verseNumber "
                    else
                        prefixVerse = if (AppRun.getPreferenceBoolean("enable_chapter_indentation", false)!!) prefixIndent else " "

                    clearedText = aux[1].trim()
                }
            }

            if (aux.size > 2) {
                // Later pieces are joined with newlines, and empty pieces are skipped. For
                // example, "¶a¶¶b" splits into ["", "a", "", "b"] and becomes "a\nb".
                for (i in 2..aux.size - 1) {
                    if (aux[i] == "")
                        continue
                    else
                        clearedText = "$clearedText\n${aux[i].trim()}"

                }
            }
        } else if (aux.size > 1 && aux[0] != "")  {
            // Breaks inside the verse text, as in "a¶b", become newlines: "a\nb".
            val textAux = aux.joinToString("\n")
            clearedText = textAux.trim()
        }

        // These flags come last, so they override every prefix chosen above.
        if (!prefix_number)
            prefixVerse = ""

        if (!prefix_chaper)
            this.prefixChapter = ""

        this.text = AppRun.clearText(clearedText)
        this.verse = verse
        // Checked on the text before clearText, so the markers are detected even if clearText
        // changes them.
        prose = clearedText.contains("▼") || clearedText.contains("►")
        applyStyle()
    }
}
