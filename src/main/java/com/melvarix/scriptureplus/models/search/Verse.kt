/*
 * Holds one verse or verse range from search data, read from a Gson JsonObject in the constructor.
 * A field keeps its default unless its key is present.
 */
package com.melvarix.scriptureplus.models.search

import com.google.gson.JsonObject

class Verse (jsonObject: JsonObject){
    var volume_id: Int=0
    var version_id: String=""
    var lang: String =""
    var chapter_number: Int=0
    var chapterName: String = ""
    var book_id: Int=0
    var text: String = ""
    var fixed_text: String = ""
    /**
     * The constructor does not set search_text or number_of_occurrences, so they start as "" and
     * 0.
     */
    var search_text: String = ""
    var num_verses: Int=0
    var start_verse_id: Int=0
    var verse_number: Int=0
    var verse_id:Int=0
    var number_of_occurrences: Int=0

    init {
        // has() tests only whether the key exists, so a present key is read with the typed getter
        // directly.
        this.fixed_text = if (jsonObject.has("fixed_text")) jsonObject.get("fixed_text").asString else ""
        this.volume_id = if (jsonObject.has("volume_id")) jsonObject.get("volume_id").asInt else 0
        this.version_id = if (jsonObject.has("version_id")) jsonObject.get("version_id").asString else ""
        this.chapter_number = if (jsonObject.has("chapter_number")) jsonObject.get("chapter_number").asInt else 0
        this.book_id = if (jsonObject.has("book_id")) jsonObject.get("book_id").asInt else 0
        this.lang = if (jsonObject.has("lang")) jsonObject.get("lang").asString else ""
        this.chapterName = if (jsonObject.has("chapter_name")) jsonObject.get("chapter_name").asString else ""
        this.num_verses = if (jsonObject.has("num_verses")) jsonObject.get("num_verses").asInt else 0
        this.start_verse_id = if (jsonObject.has("start_verse_id")) jsonObject.get("start_verse_id").asInt else 0
        this.text = if (jsonObject.has("text") ) jsonObject.get("text").asString else ""
        // verse_number comes from the key "num_verse", while num_verses uses "num_verses".
        this.verse_number = if (jsonObject.has("num_verse")) jsonObject.get("num_verse").asInt else 0
        this.verse_id = if (jsonObject.has("verse_id")) jsonObject.get("verse_id").asInt else 0
    }





}
