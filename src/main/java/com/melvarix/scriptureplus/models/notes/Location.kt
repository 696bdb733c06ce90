/*
 * Builds a location holding only a name, taken from "name" in the full format and from "ti" in
 * preload.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

class Location: AbstractContent  {
    var name: String = ""

    //Constructor para usar JSONObject
    constructor(jsonObject: JSONObject, dataFormat: String): super() {

        if(dataFormat == "full_data") { //DataFormat response
            super.initialize(jsonObject, "Location")
            // Read without a has() check, so a missing key throws JSONException instead of
            // defaulting to an empty string.
            name = jsonObject.getString("name")
        } else {
            super.initialize(null, "Location")
            name = jsonObject.getString("ti")
        }
    }
}
