/*
 * Reads the required ti and sb strings into title and sb when constructed, and throws if either is
 * absent.
 */
package com.melvarix.scriptureplus.models.home

import org.json.JSONObject

class SSButton(jsonObject: JSONObject) : AbstractContent() {

    var title = ""
    var sb = ""

    init {
        title = jsonObject.getString("ti")
        sb = jsonObject.getString("sb")

    }

}
