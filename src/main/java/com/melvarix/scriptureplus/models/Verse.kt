/*
 * Defines a Realm-stored record of one verse: integer ids and chapter numbers, body text, heading
 * strings and word strings, plus a back-reference to the BookVersion objects that list it. Every
 * string field starts non-null, so readers need no null checks.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects

/**
 * Left open because Realm's Kotlin support subclasses model classes to build its managed proxies.
 */
open class Verse: RealmObject() {

    /**
     * Not stored: Realm fills this query with every BookVersion whose verses field holds this
     * object, so it is read-only.
     */
    @LinkingObjects("verses") val parentBookVersion: RealmResults<BookVersion>? = null

    var id:Int = 0
    var sub_book_id: Int  = 0
    var verse_number: Int = 0
    var chapter_number: Int = 0
    var chapter_name: String = ""

    var format: String = ""
    var text: String = ""
    var words: String = ""
    var heading_last: Int = 0

    var heading_title: String = ""
    var heading_subtitle: String = ""
    var heading_headnote_heading: String = ""
    var heading_headnote: String = ""
    var heading_heading: String = ""
    var heading_heading2: String = ""
    var heading_image_start: String = ""
    var heading_previous_heading: String = ""
    var heading_previous_heading2: String = ""
    var heading_pre_heading: String = ""
    var words_words: String = ""
    var words_names: String = ""
    var words_attributes: String = ""
    var background_color: String = ""

    init {
        text = ""
        words = ""
        heading_title = ""
        heading_subtitle = ""
        heading_headnote_heading = ""
        heading_headnote = ""
        heading_heading = ""
        heading_heading2 = ""
        heading_image_start = ""
        heading_previous_heading = ""
        heading_previous_heading2 = ""
        heading_pre_heading = ""
        // The three word lists start as "[]", an empty bracketed list, while every other string
        // starts empty.
        words_words = "[]"
        words_names = "[]"
        words_attributes = "[]"
        background_color = ""
        chapter_name = ""
    }

    fun getSubBook() {

    }

    fun getChapterNumber() {

    }

}
