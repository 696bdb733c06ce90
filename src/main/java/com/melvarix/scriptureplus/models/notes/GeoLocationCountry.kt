/*
 * Builds a country record holding only a name. The JSON object goes to the inherited initialize
 * only for exactly "full_data", and null goes otherwise; name is "" when the key is absent.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

class GeoLocationCountry(jsonObject: JSONObject, dataFormat:String) : AbstractContent() {
    var name = ""

    init{
        if (dataFormat == "full_data") {
            super.initialize(jsonObject, "GeoLocationCountry")

            name = if (jsonObject.has("name")){ jsonObject.getString("name") } else ""
        } else {
            super.initialize(null, "GeoLocationCountry")

            name = if (jsonObject.has("name")){ jsonObject.getString("name") } else ""
        }
    }
}
