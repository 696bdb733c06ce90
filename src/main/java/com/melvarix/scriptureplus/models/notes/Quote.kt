/*
 * Builds a quote note from JSON. "full_data" reads title, cleaned html, citation and url. Any
 * other format reads only id, the title from "ti" and the citation from "sb", so html and url stay
 * empty.
 */
package com.melvarix.scriptureplus.models.notes

import com.melvarix.scriptureplus.commons.AppRun

import org.json.JSONObject

class Quote : AbstractContent {
    var title = ""
    var html = ""
    var citation = ""
    var url = ""
    var scripture_note_id = 0

    constructor(jsonObject: JSONObject, dataFormat: String) {
        if (dataFormat.equals("full_data")) {
            super.initialize(jsonObject, "Quote")
            if (jsonObject.has("scripture_note_id")) {
                scripture_note_id = jsonObject.getInt("scripture_note_id")
            }
            id = jsonObject.getInt("id")
            title = jsonObject.getString("title")
            // Only html goes through AppRun.clearUrlSoldLDS; url is stored exactly as received.
            html = AppRun.clearUrlSoldLDS(jsonObject.getString("html"))
            citation = jsonObject.getString("citation")
            url = jsonObject.getString("url")
        } else {
            super.initialize(null, "Quote")
            id = jsonObject.getInt("id")
            verse_id = verse_id
            title = jsonObject.getString("ti")
            citation = jsonObject.getString("sb")
        }
    }

}
