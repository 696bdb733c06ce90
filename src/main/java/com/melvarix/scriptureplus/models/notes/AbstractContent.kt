/*
 * Base model for parsed note content; subclasses call initialize with a JSON object or null plus a
 * type label to fill the shared reference, id, verse_id, verse_count and type fields.
 */
package com.melvarix.scriptureplus.models.notes

import java.io.Serializable

import org.json.JSONObject

open class AbstractContent : Serializable {

    var type: String = ""
    var search_text: String = ""

    var id: Int = 0

    var verse_id: Int = 0

    var verse_count: Int = 0

    var number_of_occurrences: Int = 0

    var reference: String = ""

    /**
     * With null only type changes; otherwise id, verse_id and verse_count become 0 when their keys
     * are missing, id also when it is JSON null, while a missing reference key leaves reference as
     * it was.
     */
    fun initialize(jsonObject: JSONObject?, type: String) {
        if (jsonObject != null) {
            if (jsonObject.has("reference")) {
                this.reference = jsonObject.getString("reference")
            }
            // Checked second, so scripture_reference overrides reference when both are present.
            if (jsonObject.has("scripture_reference")) {
                this.reference = jsonObject.getString("scripture_reference")
            }
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id")
            } else {
                this.id = 0
            }
            if (jsonObject.has("verse_id")) {
                this.verse_id = jsonObject.getInt("verse_id")
            } else {
                this.verse_id = 0
            }
            if (jsonObject.has("verse_count")) {
                this.verse_count = jsonObject.getInt("verse_count")
            } else {
                this.verse_count = 0
            }
        }
        this.type = type
    }

    fun addVerseId() {

    }

    fun removeVerseId() {

    }

    fun hasVerses() {

    }

    fun hasVerse() {

    }

    fun getUID() {

    }

    // Accessor forms used by callers beside the properties.
    @JvmName("idValue") fun setId(value: Int) { id = value }
    @JvmName("verseIdValue") fun getVerse_id(): Int = verse_id
    @JvmName("verseIdValue") fun setVerse_id(value: Int) { verse_id = value }
}
