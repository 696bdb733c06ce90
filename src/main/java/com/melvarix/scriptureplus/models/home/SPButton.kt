/*
 * Has the same two-field shape as the other buttons: ti becomes title and sb stays sb. Both keys
 * are required.
 */
package com.melvarix.scriptureplus.models.home

import org.json.JSONObject

class SPButton(jsonObject: JSONObject) : AbstractContent() {

    var title = ""
    var sb = ""

    init {
        title = jsonObject.getString("ti")
        sb = jsonObject.getString("sb")
    }
}
