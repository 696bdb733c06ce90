/*
 * Builds a KnoWhy record from either a full JSON response or a compact preload entry. The full
 * branch reads every field by its long key, with scripture_note_id as the only optional one. The
 * preload branch reads just the id, a short title, a thumbnail and an optional number from
 * two-letter keys, leaving all other fields at their empty defaults.
 */
package com.melvarix.scriptureplus.models.notes

import com.melvarix.scriptureplus.commons.AppRun
import org.json.JSONObject

class KnoWhy: AbstractContent {
    var title: String = ""
    var full_html: String = ""
    var pdf_url: String = ""
    var vimeo_url: String = ""
    var youtube_url: String = ""
    var souncloud_url: String = ""
    var summary: String = ""
    var slug: String = ""
    var img_original: String = ""
    var img100: String = ""
    var scripture_reference: String = ""
    var scripture_quote: String = ""
    var tags: String = ""
    var thumbnail_url: String = ""
    /**
     * Stays 0 unless the full format supplies the key, and it is never set in preload.
     */
    var scripture_note_id: Int = 0
    var number: Int = 0

    //Constructor para usar JSONObject
    constructor(jsonObject: JSONObject, dataFormat: String): super() {

        if(dataFormat == "full_data") { //DataFormat response
            super.initialize(jsonObject, "KnoWhy")
            // This is the only guarded key here; every read below uses getString or getInt
            // directly, so one missing key throws JSONException and aborts construction.
            if(jsonObject.has("scripture_note_id")) {
                this.scripture_note_id = jsonObject.getInt("scripture_note_id")
            }

            // The id is set explicitly after initialize and read with getInt, so a non-numeric id
            // also throws.
            this.setId(jsonObject.getInt("id"))
            this.title = jsonObject.getString("title")
            this.tags = jsonObject.getString("tags")
            this.summary = jsonObject.getString("summary")
            this.full_html = jsonObject.getString("full_html")
            // The fetched HTML is overwritten by the result of AppRun.clearUrlSoldLDS, so the
            // unprocessed text is not kept on the object.
            this.full_html = AppRun.clearUrlSoldLDS(this.full_html)
            this.pdf_url = jsonObject.getString("pdf_url")

            this.vimeo_url = jsonObject.getString("vimeo_url")
            this.youtube_url = jsonObject.getString("youtube_url")
            this.souncloud_url = jsonObject.getString("souncloud_url")

            this.slug = jsonObject.getString("slug")
            this.img_original = jsonObject.getString("img_original")
            this.img100 = jsonObject.getString("img100")
            this.scripture_reference = jsonObject.getString("scripture_reference")
            this.scripture_quote = jsonObject.getString("scripture_quote")
            this.number = jsonObject.getInt("number")

        } else { //Preload response
            // Only id, title, img100 and number are filled in this branch; the URLs, summary, tags
            // and HTML keep their empty defaults.
            super.initialize(null, "KnoWhy")
            this.setId(jsonObject.getInt("id"))
            this.setVerse_id(this.getVerse_id())
            this.title = jsonObject.getString("ti") //Short title
            this.img100 = jsonObject.getString("th") //Thumbnail img
            // "sb" is optional, so an entry such as {"id":7,"ti":"A","th":"b.jpg"} yields number
            // 0; "id", "ti" and "th" are required and throw when missing.
            this.number = if (jsonObject.has("sb")) jsonObject.getInt("sb") else 0

        }
    }

    //Empty stub, does nothing
    fun getEmbedYoutubeURL() {
    }

    //Empty stub, does nothing
    fun getFullHTMLWithoutVideo() {
    }

    //Empty stub, does nothing
    fun getVimeoHTML() {
    }

}
