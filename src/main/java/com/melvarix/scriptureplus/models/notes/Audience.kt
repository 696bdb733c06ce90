/*
 * Audience builds a person-style content record from one of two JSON shapes chosen by dataFormat:
 * full_data fills the base fields and profile strings, and any other value reads only a short
 * name.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

public class Audience : AbstractContent {

    var name: String = ""
    var title: String = ""
    var first_name: String = ""
    var last_name: String = ""
    var birthdate: String = ""
    var deathdate: String = ""
    var description: String = ""
    var source: String = ""

    constructor(jsonObject: JSONObject, dataFormat: String) : super() {
        // Every profile key in full_data is optional, so a missing key leaves that field as an
        // empty string.
        if (dataFormat == "full_data") {
            this.initialize(jsonObject, "Audience")
            if (jsonObject.has("name")) {
                this.name = jsonObject.getString("name")
            }
            if (jsonObject.has("title")) {
                this.title = jsonObject.getString("title")
            }
            if (jsonObject.has("first_name")) {
                this.first_name = jsonObject.getString("first_name")
            }
            if (jsonObject.has("last_name")) {
                this.last_name = jsonObject.getString("last_name")
            }
            if (jsonObject.has("birthdate")) {
                this.birthdate = jsonObject.getString("birthdate")
            }
            if (jsonObject.has("deathdate")) {
                this.deathdate = jsonObject.getString("deathdate")
            }
            if (jsonObject.has("description")) {
                this.description = jsonObject.getString("description")
            }
            if (jsonObject.has("source")) {
                this.source = jsonObject.getString("source")
            }
        } else {
            // Any format other than full_data passes null to initialize, so id, verse_id and
            // reference stay at 0 and empty, and the name comes from the ti key.
            this.initialize(null, "Audience")
            if (jsonObject.has("ti")) {
                this.name = jsonObject.getString("ti")
            }
        }
    }

}
