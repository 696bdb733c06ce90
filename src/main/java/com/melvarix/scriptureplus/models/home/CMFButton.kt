/*
 * Holds a button's title and sb text from the keys ti and sb. If either key is missing, the
 * constructor throws.
 */
package com.melvarix.scriptureplus.models.home

import org.json.JSONObject

class CMFButton(jsonObject: JSONObject) : AbstractContent()  {

    var title = ""
    var sb = ""

    init {
        title = jsonObject.getString("ti")
        sb = jsonObject.getString("sb")

    }

}
