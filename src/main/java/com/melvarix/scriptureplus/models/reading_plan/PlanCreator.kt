/*
 * Holds the creator nested under a plan's cr key: n, d and ie must be present or getString throws,
 * while a null or absent id or iu becomes 0, which Plan reads as no author image.
 */
package com.melvarix.scriptureplus.models.reading_plan

import java.io.Serializable
import org.json.JSONObject

class PlanCreator(jsonObject: JSONObject): Serializable {

    var id: Int = 0
    var name: String = ""
    var description: String = ""
    var image_id: Int = 0
    var image_ext: String= ""

    init {

        id = if(jsonObject.isNull("id")) 0 else jsonObject.getInt("id")
        name = jsonObject.getString("n")
        description = jsonObject.getString("d")
        image_id = if(jsonObject.isNull("iu")) 0 else jsonObject.getInt("iu")
        image_ext = jsonObject.getString("ie")

    }

}
