/*
 * Builds one feed entry from a JSON object with short keys. Each field is read in the constructor,
 * and the private regex helper reduces the thumbnail HTML to a single image URL.
 */
package com.melvarix.scriptureplus.models.home

import org.json.JSONObject

class Article(jsonObject: JSONObject) : AbstractContent() {

    var type = ""

    var title = ""
    var id = 0
    var number = 0
    var created = ""
    var image: String?

    init {
        // None of these keys is checked with has(), so a missing one makes the constructor throw a
        // JSONException.
        type = jsonObject.getString("tp")
        title = jsonObject.getString("ti")
        id = jsonObject.getInt("id")
        number = jsonObject.getInt("n")
        created = jsonObject.getString("cr")
        var img = jsonObject.getString("th")
        image = getImgUrl(img)
    }

    // Pulls the first URL-like token (ending at a quote) out of the thumbnail HTML
    private fun getImgUrl(txt: String): String?{
        val regex = Regex(pattern = """(http|https|www)\/?\S+"""")
        val matchResult = regex.find(txt)

        if (matchResult != null) {
            return matchResult.value
        } else {
            return null
        }
    }

}
