/*
 * Builds an image note from JSON in one of two layouts and turns it into image addresses. The
 * "full_data" layout reads long keys and passes the object to the base initializer. Any other
 * format reads the short keys "ti", "sb", "s" and "th" and initializes the base with null. getURL
 * uses the thumbnail name for size "s" when one exists. Otherwise it hands off to getURLByLang
 * with the current language, which picks the folder from imageType and language.
 */
package com.melvarix.scriptureplus.models.notes

import com.melvarix.scriptureplus.service.OptionsService

import org.json.JSONObject

class MediaImage : AbstractContent {
    var title = ""
    var author = ""
    var year = 0
    var source = ""
    var source_url = ""
    var description_short = ""
    var description_long = ""
    var ext = ""
    var artist = ""
    var imageType = ""
    var thumbnail_url = ""
    var seed = ""
    var scripture_note_id = 0

    constructor(jsonObject: JSONObject, imageType: String, dataFormat: String) {
        title = ""
        author = ""
        source = ""
        source_url = ""
        description_short = ""
        description_long = ""
        ext = ""
        artist = ""
        this@MediaImage.imageType = ""
        thumbnail_url = ""
        seed = ""
        // Only the exact string "full_data" takes this branch; every other value falls to the
        // short-key branch.
        if (dataFormat.equals("full_data")) {
            super.initialize(jsonObject, "MediaImage")
            if (jsonObject.has("scripture_note_id")) {
                scripture_note_id = jsonObject.getInt("scripture_note_id")
            }
            id = jsonObject.getInt("id")
            // A missing "verse_id" key gives 0 instead of an exception, while "id", "title" and
            // the other getString keys must be present.
            verse_id = if (jsonObject.has("verse_id")) jsonObject.getInt("verse_id") else 0
            title = jsonObject.getString("title")
            artist = jsonObject.getString("artist")
            author = jsonObject.getString("author")
            // A JSON null year is stored as 0.
            year = if (jsonObject.isNull("year")) 0 else jsonObject.getInt("year")
            source = jsonObject.getString("source")
            source_url = if (jsonObject.isNull("source_url")) "" else jsonObject.getString("source_url")
            seed = if (jsonObject.isNull("seed")) "" else jsonObject.getString("seed")
            description_short = jsonObject.getString("description_short")
            description_long = jsonObject.getString("description_long")
            ext = jsonObject.getString("ext")
        } else {
            super.initialize(null, "MediaImage")
            id = jsonObject.getInt("id")
            title = jsonObject.getString("ti")
            author = jsonObject.getString("sb")
            seed = if (jsonObject.isNull("s")) "" else jsonObject.getString("s")
            // Only this branch fills thumbnail_url, so full-format images build their URL from id
            // and ext instead.
            thumbnail_url = jsonObject.getString("th")
            verse_id = verse_id
        }
        // The imageType argument is stored after parsing in both formats, and getURL and
        // getURLByLang compare it with "chart".
        this@MediaImage.imageType = imageType.toString()
    }

    /**
     * Example: size "s", thumbnail "a.jpg", seed "7", imageType "chart" and language "fr" give
     * ".../data/charts_fr/s/a.jpg?t=7". Any other size, or an empty thumbnail, goes through
     * getURLByLang.
     */
    fun getURL(size: String): String {
        if (size == "s" && this.thumbnail_url != "") {
            val lang = OptionsService.getLanguage()
            var baseURL = "http://media.appdata.example/data/images"
            if (this.imageType == "chart") {
                if (lang == "en") {
                    baseURL = "http://media.appdata.example/data/charts"
                } else {
                    baseURL = "http://media.appdata.example/data/charts_$lang"
                }
            }
            // The seed goes into the "t" query value, so an empty seed leaves "?t=" with no value.
            return "$baseURL/$size/${this.thumbnail_url}?t=$seed"
        }
        return getURLByLang(size, OptionsService.getLanguage())
    }

    /**
     * Charts use a folder suffixed with the language, except "en", which uses the plain charts
     * folder; all other types use the images folder.
     */
    fun getURLByLang(size: String, lang: String): String {
        var baseURL = "http://media.appdata.example/data/images"
        if (this.imageType == "chart") {
            if (lang == "en") {
                baseURL = "http://media.appdata.example/data/charts"
            } else {
                baseURL = "http://media.appdata.example/data/charts_$lang"
            }
        }

        var res = ""
        if (this.thumbnail_url != "") {
            res = "$baseURL/$size/${this.thumbnail_url}?t=$seed"
        } else if (id != 0) {
            res = "$baseURL/$size/$id.$ext?t=$seed"
        }
        return res
    }
}
