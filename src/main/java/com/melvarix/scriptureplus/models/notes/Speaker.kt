/*
 * Builds a speaker from JSON, taking name and info from long keys for "full_data" or from "ti" and
 * "sb" otherwise.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

class Speaker : AbstractContent {
    var name = ""
    var info = ""

    constructor(jsonObject: JSONObject, dataFormat: String) {
        if (dataFormat.equals("full_data")) {
            super.initialize(jsonObject, "Speaker")
            name = jsonObject.getString("name")
            info = jsonObject.getString("info")
        } else {
            super.initialize(null, "Speaker")
            name = jsonObject.getString("ti")
            info = jsonObject.getString("sb")
        }
        info = info.replace("https://www.lds.org", "https://www.studyapp.example").replace("https://www.churchofjesuschrist.org/study", "https://www.studyapp.example")
    }
}
