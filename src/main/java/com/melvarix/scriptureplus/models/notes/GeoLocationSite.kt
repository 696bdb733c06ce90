/*
 * Builds a map site record from a JSON object, copying twelve keys into string properties without
 * parsing or range checks, so numeric values such as coordinates and zoom stay as text. Each key
 * is optional and yields an empty string when absent. The full and preload formats read the same
 * keys and differ only in whether the base initializer receives the JSON object or null.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

class GeoLocationSite: AbstractContent {
    var name: String = ""
    /**
     * Held as text, so callers must convert it before doing any arithmetic; an absent key leaves
     * it as an empty string, not zero.
     */
    var latitude: String = ""
    var longitude: String = ""
    var zoom: String = ""
    var altitude: String = ""
    var websiteUrl: String = ""
    var description: String = ""
    /**
     * The gs_ group is a second set of position and view values, read from its own keys and
     * independent of latitude and longitude above.
     */
    var gs_latitude: String = ""
    var gs_longitude: String = ""
    var gs_heading: String = ""
    var gs_fov: String = ""
    var gs_pitch: String = ""

    //Constructor para usar JSONObject
    constructor(jsonObject: JSONObject, dataFormat: String): super() {
        // Only the exact string "full_data" takes this branch; every other value, including an
        // empty one, falls into the preload branch.
        if(dataFormat == "full_data") { //DataFormat response
            super.initialize(jsonObject, "GeoLocationSite")
            name = if (jsonObject.has("name")) jsonObject.getString("name") else ""
            latitude = if (jsonObject.has("latitude")) jsonObject.getString("latitude") else ""
            longitude = if (jsonObject.has("longitude")) jsonObject.getString("longitude") else ""
            zoom = if (jsonObject.has("zoom")) jsonObject.getString("zoom") else ""
            altitude = if (jsonObject.has("altitude")) jsonObject.getString("altitude") else ""
            // The JSON key is "website_url" while the property is websiteUrl, so a search for
            // either name alone misses the other.
            websiteUrl = if (jsonObject.has("website_url")) jsonObject.getString("website_url") else ""
            description = if (jsonObject.has("description")) jsonObject.getString("description") else ""
            gs_latitude = if (jsonObject.has("gs_latitude")) jsonObject.getString("gs_latitude") else ""
            gs_longitude = if (jsonObject.has("gs_longitude")) jsonObject.getString("gs_longitude") else ""
            gs_heading = if (jsonObject.has("gs_heading")) jsonObject.getString("gs_heading") else ""
            gs_fov = if (jsonObject.has("gs_fov")) jsonObject.getString("gs_fov") else ""
            gs_pitch = if (jsonObject.has("gs_pitch")) jsonObject.getString("gs_pitch") else ""

        } else { //Preload response
            // Both branches list the same twelve keys in the same order, so a key added to one
            // branch must also be added to the other, or that format will silently leave the field
            // empty.
            super.initialize(null, "GeoLocationSite")
            name = if (jsonObject.has("name")) jsonObject.getString("name") else ""
            latitude = if (jsonObject.has("latitude")) jsonObject.getString("latitude") else ""
            longitude = if (jsonObject.has("longitude")) jsonObject.getString("longitude") else ""
            zoom = if (jsonObject.has("zoom")) jsonObject.getString("zoom") else ""
            altitude = if (jsonObject.has("altitude")) jsonObject.getString("altitude") else ""
            websiteUrl = if (jsonObject.has("website_url")) jsonObject.getString("website_url") else ""
            description = if (jsonObject.has("description")) jsonObject.getString("description") else ""
            gs_latitude = if (jsonObject.has("gs_latitude")) jsonObject.getString("gs_latitude") else ""
            gs_longitude = if (jsonObject.has("gs_longitude")) jsonObject.getString("gs_longitude") else ""
            gs_heading = if (jsonObject.has("gs_heading")) jsonObject.getString("gs_heading") else ""
            gs_fov = if (jsonObject.has("gs_fov")) jsonObject.getString("gs_fov") else ""
            gs_pitch = if (jsonObject.has("gs_pitch")) jsonObject.getString("gs_pitch") else ""
        }
    }
}
