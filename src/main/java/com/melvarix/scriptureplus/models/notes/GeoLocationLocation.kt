/*
 * Turns one JSON object into a location record with the same twelve keys GeoLocationCity reads,
 * each copied as a string with "" for an absent key. The format argument decides only what the
 * inherited initialize receives: the object itself for exactly "full_data", null for anything
 * else. Values such as zoom or gs_pitch are not parsed here and stay as given until a caller
 * converts them.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

/**
 * A dataFormat of "FULL_DATA" does not match, because the comparison is case-sensitive, so it goes
 * to the null branch.
 */
class GeoLocationLocation(jsonObject: JSONObject, dataFormat:String) : AbstractContent() {
    var name = ""
    var latitude = ""
    var longitude = ""
    var zoom = ""
    var altitude = ""
    var websiteUrl = ""
    var description = ""
    var gs_latitude = ""
    var gs_longitude = ""
    var gs_heading = ""
    var gs_fov = ""
    var gs_pitch = ""

    init{
        if (dataFormat == "full_data") {
            super.initialize(jsonObject, "GeoLocationLocation")

            // has guards each getString, since getString throws JSONException when the name is
            // missing; "" is the fallback.
            name = if (jsonObject.has("name")){ jsonObject.getString("name") } else ""
            latitude = if (jsonObject.has("latitude")){ jsonObject.getString("latitude") } else ""
            longitude = if (jsonObject.has("longitude")){ jsonObject.getString("longitude") } else ""
            zoom = if (jsonObject.has("zoom")){ jsonObject.getString("zoom") } else ""
            altitude = if (jsonObject.has("altitude")){ jsonObject.getString("altitude") } else ""
            // The JSON key is website_url while the field is websiteUrl; every other field shares
            // its key's name.
            websiteUrl = if (jsonObject.has("website_url")){ jsonObject.getString("website_url") } else ""
            description = if (jsonObject.has("description")){ jsonObject.getString("description") } else ""
            gs_latitude = if (jsonObject.has("gs_latitude")){ jsonObject.getString("gs_latitude") } else ""
            gs_longitude = if (jsonObject.has("gs_longitude")){ jsonObject.getString("gs_longitude") } else ""
            gs_heading = if (jsonObject.has("gs_heading")){ jsonObject.getString("gs_heading") } else ""
            gs_fov = if (jsonObject.has("gs_fov")){ jsonObject.getString("gs_fov") } else ""
            gs_pitch = if (jsonObject.has("gs_pitch")){ jsonObject.getString("gs_pitch") } else ""
        } else {
            // The same field reads as above follow, and only the null passed here differs, so any
            // added key must go in both branches.
            super.initialize(null, "GeoLocationLocation")

            name = if (jsonObject.has("name")){ jsonObject.getString("name") } else ""
            latitude = if (jsonObject.has("latitude")){ jsonObject.getString("latitude") } else ""
            longitude = if (jsonObject.has("longitude")){ jsonObject.getString("longitude") } else ""
            zoom = if (jsonObject.has("zoom")){ jsonObject.getString("zoom") } else ""
            altitude = if (jsonObject.has("altitude")){ jsonObject.getString("altitude") } else ""
            websiteUrl = if (jsonObject.has("website_url")){ jsonObject.getString("website_url") } else ""
            description = if (jsonObject.has("description")){ jsonObject.getString("description") } else ""
            gs_latitude = if (jsonObject.has("gs_latitude")){ jsonObject.getString("gs_latitude") } else ""
            gs_longitude = if (jsonObject.has("gs_longitude")){ jsonObject.getString("gs_longitude") } else ""
            gs_heading = if (jsonObject.has("gs_heading")){ jsonObject.getString("gs_heading") } else ""
            gs_fov = if (jsonObject.has("gs_fov")){ jsonObject.getString("gs_fov") } else ""
            gs_pitch = if (jsonObject.has("gs_pitch")){ jsonObject.getString("gs_pitch") } else ""
        }
    }
}
