/*
 * Builds a timeline note entry from JSON, choosing which keys to read from dataFormat.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

class TimeLine : AbstractContent {

    var name: String = ""
    var time: String = ""

    constructor(jsonObject: JSONObject,dataFormat:String) {

        // Only "full_data" reads "name" and leaves time empty; any other value reads "ti" and "s"
        // instead.
        if (dataFormat=="full_data"){
            this.initialize(jsonObject, "TimeLine")

            this.name = jsonObject.getString("name")
        }else{
            this.initialize(null, "TimeLine")

            this.name = jsonObject.getString("ti")

            this.time  = jsonObject.getString("s")
        }
    }
}
