/*
 * Realm object for a book, its sub-books and its versions; title stores a JSON object of
 * per-language titles.
 */
package com.melvarix.scriptureplus.models

import com.melvarix.scriptureplus.service.OptionsService
import io.realm.RealmList
import io.realm.RealmObject
import org.json.JSONObject

open class Book : RealmObject() {

    var id = 0
    // JSON object mapping language codes to the localized title
    lateinit var title: String
    lateinit var author: String
    lateinit var version: String
    lateinit var default_version: String
    lateinit var lds_org: String

    lateinit var sub_books: RealmList<SubBook>

    lateinit var versions: RealmList<BookVersion>

    init {
        title = ""
        author = ""
        version = ""
        default_version = ""
        lds_org = ""
        sub_books = RealmList()
        versions = RealmList()
    }

    /**
     * title must already hold a JSON object's text, or the JSONObject constructor throws; put
     * overwrites an existing entry, so calling twice with "en" keeps only the second title.
     */
    fun addTitleLanguage(newTitle: String, lang: String) {
        var titleJson = JSONObject(title)
        titleJson.put(lang, newTitle)
        title = titleJson.toString()
    }

    /**
     * Falls back from OptionsService.language to en and then to es; with title {"es":"X"} and
     * language fr it returns X, and with none of the three keys it returns an empty string.
     */
    fun findTitle(): String {
        val newTitle = JSONObject(title)
        return when {
            newTitle.has(OptionsService.language) -> newTitle[OptionsService.language].toString()
            newTitle.has("en") -> newTitle["en"].toString()
            newTitle.has("es") -> newTitle["es"].toString()
            else -> ""
        }
    }
}
