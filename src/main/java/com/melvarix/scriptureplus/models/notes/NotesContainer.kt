/*
 * Content subtype built from a JSON object and a data format name.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONObject

class NotesContainer : AbstractContent {
    constructor(jsonObject: JSONObject, dataFormat: String) {
    }
}
