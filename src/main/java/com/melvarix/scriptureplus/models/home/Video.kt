/*
 * Turns one named video group into a title plus a list of VideoObj items, each built with the
 * fixed tag videoHome.
 */
package com.melvarix.scriptureplus.models.home

import com.melvarix.scriptureplus.models.notes.VideoObj
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

class Video(jsonObject: JSONObject) : AbstractContent() {

    var title = ""
    var list: ArrayList<VideoObj>? = null

    init {
        title = jsonObject.getString("name")
        // List stays null when items is missing or JSON null, but becomes an empty list when items
        // is an empty array.
        if (jsonObject.has("items") && !jsonObject.isNull("items")){
            val thisArray = jsonObject.getJSONArray("items")
            list = listOfV(thisArray)
        }
    }

    private fun listOfV(ref: JSONArray): ArrayList<VideoObj>{
        val list = ArrayList<VideoObj>()

        var thisArray = ref
        for ( i in (0..(thisArray.length() - 1)) ){
            val thisJsonObject = thisArray.getJSONObject(i)
            list.add(VideoObj(thisJsonObject, "videoHome"))
        }

        return list
    }

}
