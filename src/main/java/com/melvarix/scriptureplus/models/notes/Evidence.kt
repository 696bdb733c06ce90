/*
 * Evidence parses an evidence entry from a full_data JSON object or a compact one, chosen by
 * dataFormat; both paths read id, title, img100 and number without presence checks.
 */
package com.melvarix.scriptureplus.models.notes

import com.melvarix.scriptureplus.commons.AppRun

import org.json.JSONObject

public class Evidence : AbstractContent {
    var title: String = ""
    var full_html: String = ""
    var summary: String = ""
    var img: String = ""
    var img100: String = ""
    var number: Int = 0

    constructor(jsonObject: JSONObject, dataFormat: String) : super() {

        if (dataFormat == "full_data") {
            this.initialize(jsonObject, "Evidence")
            this.id = jsonObject.getInt("id")
            this.title = jsonObject.getString("title")
            this.summary = jsonObject.getString("summary")
            // full_html joins content_html and further_html in that order, and the joined text is
            // then passed through AppRun.clearUrlSoldLDS.
            this.full_html = jsonObject.getString("content_html") + jsonObject.getString("further_html")
            this.full_html = AppRun.clearUrlSoldLDS(this.full_html)
            this.img = jsonObject.getString("img")
            this.img100 = jsonObject.getString("img100")
            this.number = jsonObject.getInt("number")
        } else {
            this.initialize(null, "Evidence")
            this.id = jsonObject.getInt("id")
            this.verse_id = this.verse_id
            this.title = jsonObject.getString("ti")
            this.img100 = jsonObject.getString("th")
            // A JSON null in sb gives number 0, so {"sb": null} yields 0 and {"sb": 7} yields 7;
            // get throws if sb is absent.
            this.number = if (jsonObject.get("sb") != JSONObject.NULL) {
                jsonObject.getInt("sb")
            } else {
                0
            }
        }
    }

    fun getFullHTMLWithoutVideo() {

    }

    fun getVimeoHTML() {

    }

    fun getEmbedYoutubeURL() {

    }

}
