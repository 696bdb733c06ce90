/*
 * Builds a video note entry from JSON in either a full layout or a compact short-key layout,
 * chosen by dataFormat, and derives YouTube thumbnail URLs from youtube_url. The full layout fills
 * title, artist, year, source and the descriptions. The compact layout fills thumbnail, duration,
 * created date and channel name instead, and sets each absent or null key to "" or 0.
 */
package com.melvarix.scriptureplus.models.notes

import com.melvarix.scriptureplus.commons.AppRun
import org.json.JSONObject

class VideoObj : AbstractContent {

    var title: String = ""
    var author: String = ""
    var source: String = ""
    var source_url: String = ""
    var description_short: String = ""
    var description_long: String = ""
    var artist: String = ""
    var youtube_url: String = ""
    var thumbnail_url: String = ""
    var duration :String = ""
    var created :String = ""
    var channel_name :String = ""
    var year: Int = 0

    constructor(jsonObject: JSONObject, dataFormat:String) {

        if (dataFormat=="full_data"){

            this.initialize(jsonObject, "VIDEO")

            this.title = jsonObject.getString("title")
            this.artist = jsonObject.getString("artist")
            this.author = jsonObject.getString("author")
            // isNull is also true for a missing key, so an absent or null year becomes 0, while
            // the other full_data getString calls throw JSONException when their key is missing.
            this.year = if (!jsonObject.isNull("year")) jsonObject.getInt("year") else 0
            this.source = jsonObject.getString("source")
            this.source_url = if (!jsonObject.isNull("source_url"))jsonObject.getString("source_url") else ""
            this.description_short= jsonObject.getString("description_short")
            this.description_long = jsonObject.getString("description_long")

            // Video (YouTube).
            this.youtube_url = jsonObject.getString("youtube_url")

        }else {

            if (dataFormat=="videoHome"){
                // Removing "id" changes the caller's JSONObject and makes the id read below fall
                // back to 0 for every "videoHome" entry.
                jsonObject.remove("id")
            }
            this.initialize(null, "VIDEO")

            this.id = if (jsonObject.has("id") && !jsonObject.isNull("id"))jsonObject.getInt("id") else 0

            this.title = jsonObject.getString("ti")

            this.author = if (jsonObject.has("sb") && !jsonObject.isNull("sb"))jsonObject.getString("sb") else ""

            // Prefers "th" and uses "th2" only when "th" is absent; this checks that the key is
            // present but not that its value is non-null.
            this.thumbnail_url = if (jsonObject.has("th"))jsonObject.getString("th") else if (jsonObject.has("th2"))jsonObject.getString("th2") else ""

            this.youtube_url     = if (jsonObject.has("url") && !jsonObject.isNull("url")) jsonObject.getString("url") else ""

            this.duration  = if (jsonObject.has("d") && !jsonObject.isNull("d")) jsonObject.getString("d") else ""

            this.created = if (jsonObject.has("cr") && !jsonObject.isNull("cr")) jsonObject.getString("cr") else ""

            this.channel_name = if (jsonObject.has("chn") && !jsonObject.isNull("chn")) jsonObject.getString("chn") else ""
        }

    }

    fun getURL(){

    }

    fun getYoutubeThumb():String {

        return "https://img.youtube.com/vi/"+ AppRun.getYoutubeIdFromUrlString(this.youtube_url)+"/0.jpg"
    }

    val youtubeThumb2: String get() {

        return "https://img.youtube.com/vi/"+ AppRun.getYoutubeIdFromUrlString(this.youtube_url)+"/maxresdefault.jpg"
    }

    fun getEmbedYoutubeURL(){

    }

    val youtubeThumb: String
        /**
         * JvmName avoids a JVM signature clash, since this getter would otherwise compile to
         * getYoutubeThumb() like the function above.
         */
        @JvmName("youtubeThumbProperty") get() = getYoutubeThumb()
}
