/*
 * Turns one JSON object into a city record. The inherited initialize gets the object only when the
 * format is exactly "full_data", and null otherwise. In both cases the same twelve keys are copied
 * into string fields. Nothing is parsed or validated, so coordinates and camera values keep the
 * text found in the JSON.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

/**
 * The format match is exact and case-sensitive, so "Full_Data" or an empty string takes the null
 * branch.
 */
class GeoLocationCity(jsonObject: JSONObject, dataFormat:String) : AbstractContent() {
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

    init {
        if (dataFormat == "full_data") {
            super.initialize(jsonObject, "GeoLocationCity")

            // Checking has first means an absent key yields "" rather than the JSONException that
            // getString throws for a missing name.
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
        } else {
            // This argument is the only difference from the full_data branch; the field reads
            // below repeat those above, so a new key belongs in both branches.
            super.initialize(null, "GeoLocationCity")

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
