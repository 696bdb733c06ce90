/*
 * Realm model of a chapter: its verse range, its content list and a ds JSON object string keyed by
 * language code, with its owning SubBook reached through a back-link.
 */
package com.melvarix.scriptureplus.models

import com.melvarix.scriptureplus.service.OptionsService
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import org.json.JSONObject

open class Chapter : RealmObject() {

    var number: Int = 0
    var name: String
    var start_verse_id: Int = 0
    var number_of_verses: Int = 0
    var ds: String

    var contents: RealmList<ChapterContent>

    /**
     * Realm fills this with each SubBook whose chapters list holds this chapter.
     */
    @LinkingObjects("chapters")
    val parentSubBook: RealmResults<SubBook>? = null


    init {
        name = ""
        ds = ""
        contents = RealmList()
    }

    /**
     * ds must already hold JSON object text, and an existing entry for lang is replaced.
     */
    fun addDsLanguage(newDs: String, lang: String) {
        val dsObject = JSONObject(ds)
        dsObject.put(lang, newDs)
        ds = dsObject.toString()
    }

    // Prefers the current language, then English, then Spanish
    fun findDs(): String {
        // If OptionsService gives fr and ds is {"en":"A","es":"B"}, the en branch returns A.
        var dsObject = JSONObject(ds)
        if (dsObject.has(OptionsService.getLanguage())) {
            return dsObject.get(OptionsService.getLanguage()).toString()
        } else if (dsObject.has("en")) {
            return dsObject.get("en").toString()
        } else if (dsObject.has("es")) {
            return dsObject.get("es").toString()
        }
        return ""
    }

}
