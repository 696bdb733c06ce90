/*
 * Chapter content whose constructor ignores its arguments, so base fields keep defaults.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

public class ChapterObj : AbstractContent {

    constructor(jsonObject: JSONObject, dataFormat: String) : super() {

    }

}
