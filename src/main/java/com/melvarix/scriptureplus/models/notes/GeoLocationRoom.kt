/*
 * Builds a room record from a JSON object, reading name, floor and description as text that falls
 * back to an empty string when a key is absent. The two formats differ only in what is handed to
 * the base initializer.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

class GeoLocationRoom: AbstractContent {
    var name: String = ""
    var floor: String = ""
    var description: String = ""

    //Constructor para usar JSONObject
    constructor(jsonObject: JSONObject, dataFormat: String): super() {
        // Only the exact value "full_data" selects this branch; any other format string, empty
        // included, is treated as preload.
        if(dataFormat == "full_data") { //DataFormat response
            super.initialize(jsonObject, "GeoLocationRoom")
            name = if (jsonObject.has("name")) jsonObject.getString("name") else ""
            floor = if (jsonObject.has("floor")) jsonObject.getString("floor") else ""
            description = if (jsonObject.has("description")) jsonObject.getString("description") else ""

        } else { //Preload response
            // The preload branch passes null rather than the JSON object to initialize, yet still
            // reads the same three keys.
            super.initialize(null, "GeoLocationRoom")
            name = if (jsonObject.has("name")) jsonObject.getString("name") else ""
            floor = if (jsonObject.has("floor")) jsonObject.getString("floor") else ""
            description = if (jsonObject.has("description")) jsonObject.getString("description") else ""
        }
    }
}
