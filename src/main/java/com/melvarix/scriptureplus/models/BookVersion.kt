/*
 * Realm object for one version of a book, holding its verses, load flags and build number.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects

open class BookVersion : RealmObject() {

    lateinit var id: String
    lateinit var title: String
    lateinit var url: String
    lateinit var lang: String

    lateinit var verses: RealmList<Verse>

    /**
     * Realm fills this with the Books whose versions list contains this object; it is neither
     * stored nor set in code.
     */
    @LinkingObjects("versions")
    val parentBook: RealmResults<Book>? = null

    var selected = false
    var notes_loaded = false

    var build: Int = 0
    var verses_loaded = false

    init {
        id = ""
        title = ""
        url = ""
        lang = ""
        verses = RealmList()
    }

    /**
     * Replaces every underscore with a space, so id a_b_c yields "a b c".
     */
    fun idLabel() = id.replace("_", " ")
}
