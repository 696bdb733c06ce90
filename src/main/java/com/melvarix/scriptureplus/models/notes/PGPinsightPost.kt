/*
 * Builds a post note from JSON in two layouts. "full_data" reads the long keys and rewrites links
 * inside the HTML body. Any other format reads only id, title, image and author from the short
 * keys "ti", "th" and "sb".
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

class PGPinsightPost : AbstractContent {
    var title = ""
    var full_html = ""
    var pdf_url = ""
    var vimeo_url = ""
    var youtube_url = ""
    var souncloud_url = ""
    var summary = ""
    var url = ""
    var img_original = ""
    var img100 = ""
    var author = ""
    var scripture_reference = ""
    var scripture_quote = ""
    var tags = ""
    var thumbnail_url = ""
    var scripture_note_id = 0

    constructor(jsonObject: JSONObject, dataFormat: String) {
        if (dataFormat.equals("full_data")) {
            // In this branch getString throws a JSONException when any listed key is missing, so
            // the whole object fails to build.
            super.initialize(jsonObject, "PGPinsightPost")
            if (jsonObject.has("scripture_note_id")) {
                scripture_note_id = jsonObject.getInt("scripture_note_id")
            }
            id = jsonObject.getInt("id")
            title = jsonObject.getString("title")
            tags = jsonObject.getString("tags")
            summary = jsonObject.getString("summary")
            full_html = jsonObject.getString("full_html")
                .replace("https://www.lds.org", "https://www.studyapp.example")
                .replace("https://www.churchofjesuschrist.org/study", "https://www.studyapp.example")
                .replace("https://www.studyapp.example/scriptures", "app://www.app.example/library")

            pdf_url = jsonObject.getString("pdf_url")
            vimeo_url = jsonObject.getString("vimeo_url")
            youtube_url = jsonObject.getString("youtube_url")
            souncloud_url = jsonObject.getString("souncloud_url")
            url = jsonObject.getString("url")
            img_original = jsonObject.getString("img_original")
            img100 = jsonObject.getString("img100")
            // The author value is read from the "full_number" key.
            author = jsonObject.getString("full_number")
        } else {
            super.initialize(null, "PGPinsightPost")
            id = jsonObject.getInt("id")
            verse_id = verse_id
            title = jsonObject.getString("ti")
            // The short-format "th" value goes into img100, not thumbnail_url.
            img100 = jsonObject.getString("th")
            author = jsonObject.getString("sb")
        }
    }

    fun getVimeoHTML() {
    }


    fun getFullHTMLWithoutVideo() {

    }

    fun getEmbedYoutubeURL() {
    }

}
