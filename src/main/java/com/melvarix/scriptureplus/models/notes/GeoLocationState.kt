/*
 * Builds a state record holding only a name, which defaults to an empty string when the "name" key
 * is missing.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

class GeoLocationState: AbstractContent {
    var name: String = ""

    //Constructor para usar JSONObject
    constructor(jsonObject: JSONObject, dataFormat: String): super() {
        if(dataFormat == "full_data") { //DataFormat response
            super.initialize(jsonObject, "GeoLocationState")
            name = if (jsonObject.has("name")) jsonObject.getString("name") else ""

        } else { //Preload response
            // Preload differs only in passing null to initialize; the name is still read from the
            // same key.
            super.initialize(null, "GeoLocationState")
            name = if (jsonObject.has("name")) jsonObject.getString("name") else ""
        }
    }
}
