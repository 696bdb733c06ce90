/*
 * Serializable base for content models, holding an id and an element type set through initialize.
 */
package com.melvarix.scriptureplus.models.reading_plan

import org.json.JSONObject
import java.io.Serializable

open class AbstractContent : Serializable {
    var id: Int = 0
    var element_type: String = ""
    var number_of_occurrences: Int = 0
    var search_text: String = ""

    fun initialize(jsonObject: JSONObject?, element_type: String) {
        if(jsonObject != null) {
            // A missing or JSON-null id becomes 0, and a null jsonObject leaves id unchanged.
            this.id = if(jsonObject.isNull("id")) 0 else jsonObject.getInt("id")
        }
        this.element_type = element_type
    }
}
