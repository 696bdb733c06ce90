/*
 * Commentary parses a commentary note from either a full_data JSON object or a compact one,
 * selected by dataFormat.
 */
package com.melvarix.scriptureplus.models.notes

import com.melvarix.scriptureplus.commons.AppRun

import org.json.JSONObject

class Commentary : AbstractContent {
    constructor(jsonObject: JSONObject, dataFormat: String) : super() {
        if (dataFormat == "full_data") {
            this.initialize(jsonObject, "Commentary")
            if (jsonObject.has("scripture_note_id")) {
                this.scripture_note_id = jsonObject.getInt("scripture_note_id")
            }
            // Unlike initialize, these reads have no presence check, so a missing id, title, html,
            // citation or url key makes the constructor throw.
            this.id = jsonObject.getInt("id")
            this.title = jsonObject.getString("title")
            this.html = AppRun.clearUrlSoldLDS(jsonObject.getString("html"))
            this.citation = jsonObject.getString("citation")
            this.url = jsonObject.getString("url")
        } else {
            // The compact shape carries id, ti as title and sb as citation; base reference and
            // verse fields keep their defaults.
            this.initialize(null, "Commentary")
            this.id = jsonObject.getInt("id")
            this.verse_id = this.verse_id
            this.title = jsonObject.getString("ti")
            this.citation = jsonObject.getString("sb")
        }
    }

    var title: String = ""
    var html: String = ""
    var citation: String = ""
    var url: String = ""
    var scripture_note_id: Int = 0

}
