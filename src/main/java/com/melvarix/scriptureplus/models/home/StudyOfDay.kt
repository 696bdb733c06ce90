/*
 * Parses the daily study block. The ref and sb keys are required, while the verse array is
 * optional and kept as raw JSON.
 */
package com.melvarix.scriptureplus.models.home

import org.json.JSONArray
import org.json.JSONObject

class StudyOfDay(jsonObject: JSONObject) : AbstractContent()  {

    var reference = ""
    var sb = ""
    var verse: JSONArray? = null

    init {
        reference = jsonObject.getString("ref")
        sb = jsonObject.getString("sb")

        // Verse stays null unless both vs and its nested verses array are present and non-null.
        if (jsonObject.has("vs") && !jsonObject.isNull("vs")) {
           val obj = jsonObject.getJSONObject("vs")
            if (obj.has("verses") && !obj.isNull("verses")) {
                    verse = obj.getJSONArray("verses")
            }


        }
    }

}
