/*
 * Realm-persisted record of a bookmarked verse, storing ids and display names for its verse,
 * chapter, book, sub-book and version, plus its language and a timestamp.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmObject
import java.util.Date

open class Bookmark : RealmObject() {

    var type: Int
    var verseId: Int = 0
    var verseNumber: Int = 0
    var chapterNumber: Int = 0
    var chapterName: String
    var bookId: Int = 0
    var bookName: String
    var subBookId: Int = 0
    var subBookName: String
    var versionId: String
    var versionName: String
    var lang: String

    var date: Date

    init {
        type = 1
        chapterName = ""
        bookName = ""
        subBookName = ""
        versionId = ""
        versionName = ""
        lang = ""
        // Set to the moment the object is constructed.
        date = Date()
    }

}
