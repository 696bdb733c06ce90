/*
 * Realm-stored sub-book with its chapters, type and selection state. addNameLanguage parses the
 * name JSON, sets or replaces one language entry and writes the whole object back, while findName
 * picks a single entry from it. Realm fills parentBook with each Book whose sub_books list holds
 * this object.
 */
package com.melvarix.scriptureplus.models

import com.melvarix.scriptureplus.service.OptionsService
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import org.json.JSONObject

open class SubBook: RealmObject() {
    var chapters: RealmList<Chapter> = RealmList()
    var id  = 0
    var lds_org = ""
    var name  = ""
    var type  = 1
    var selected = false
    var selected_chapter = 0

    @LinkingObjects("sub_books")
    val parentBook : RealmResults<Book>? = null

    fun addNameLanguage(newName: String, lang: String) {
        var json = JSONObject(name)
        json.put(lang, newName)
        name = json.toString()
    }

    // name holds a JSON object keyed by language code
    fun findName(): String {
        val json = JSONObject(this.name)

        // Tries OptionsService.language first, then "en", then "es"; for example {"es":"Mateo"}
        // with language "fr" returns "Mateo".
        return if (json.has(OptionsService.language)) {
            json.get(OptionsService.language).toString()
        } else if (json.has("en")){
            json.get("en").toString()
        } else if (json.has("es")) {
            json.get("es").toString()
        } else {
            ""
        }
    }

    fun getSelectedChapter() {

    }

    fun getPreviousChapter(){

    }

    fun getNextChapter() {

    }
}
