/*
 * Realm-stored chapter locator giving volume, book, chapter number, starting verse id, verse count
 * and language.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmObject

open class SearchChapter: RealmObject() {
    var id = 0
    var volume_id = 0
    var book_id = 0
    var chapter_number = 0
    var start_verse_id = 0
    var num_verses = 0
    var lang = "en"
    var chapter_name = "en"
}
