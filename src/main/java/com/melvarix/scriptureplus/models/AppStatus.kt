/*
 * Realm object holding app-wide state: the current reader selection, autoselector targets, a
 * version number and a synchronization flag.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmList
import io.realm.RealmObject

open class AppStatus : RealmObject() {

    lateinit var newsWizzard: RealmList<NewsWizzard>

    var selected_book: Book? = null
    var selected_chapter: Chapter? = null
    var selected_sub_book: SubBook? = null

    var autoselector_chapter: Chapter? = null
    var autoselector_verse: Verse? = null

    var current_version = 1
    var synchronization_done = false

    /**
     * Assigns an empty list so the lateinit newsWizzard is always initialized.
     */
    init {
        newsWizzard = RealmList()
    }
}
