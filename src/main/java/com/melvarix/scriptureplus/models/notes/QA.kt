/*
 * Builds a question-and-answer note from JSON. Full data takes the question from "title" and the
 * answer from "html" after AppRun.clearUrlSoldLDS. Any other format reads the question from "ti"
 * and the answer from "sb".
 */
package com.melvarix.scriptureplus.models.notes

import com.melvarix.scriptureplus.commons.AppRun

import org.json.JSONObject

class QA : AbstractContent {
    var question = ""
    var answer = ""
    var scripture_note_id = 0

    constructor(jsonObject: JSONObject, dataFormat: String) {
        question = ""
        answer = ""
        if (dataFormat.equals("full_data")) {
            super.initialize(jsonObject, "QA")
            // scripture_note_id stays 0 when the key is absent.
            if (jsonObject.has("scripture_note_id")) {
                scripture_note_id = jsonObject.getInt("scripture_note_id")
            }
            question = jsonObject.getString("title")
            answer = AppRun.clearUrlSoldLDS(jsonObject.getString("html"))
        } else {
            super.initialize(null, "QA")
            id = jsonObject.getInt("id")
            verse_id = verse_id
            question = jsonObject.getString("ti")
            answer = if (jsonObject.getString("sb") === null) "" else jsonObject.getString("sb")
        }
    }
}
