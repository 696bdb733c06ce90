/*
 * Builds a reading-plan model from one JSON object: the constructor copies each short key into a
 * field and then passes the same object to the inherited initialize. Keys that are null or absent
 * become 0, "" or null. The nested cr object becomes a PlanCreator, and the rs array becomes a
 * list of ints. The three URL methods read these fields when they are called. Each one joins a
 * size segment with an id and an extension, and returns "" when the id is unset.
 */
package com.melvarix.scriptureplus.models.reading_plan

import com.melvarix.scriptureplus.service.OptionsService
import org.json.JSONArray
import org.json.JSONObject

class Plan(jsonObject: JSONObject) : AbstractContent() {

    var type: String= ""
    var title: String= ""
    var chart_id: Int = 0
    var chart_ext = ""
    var youtube_url: String = ""
    var rating_global: Int= 0
    var rating_user: Int= 0
    var number_of_days: Int= 0
    var minutes_daily: Int= 0
    var description: String = ""
    var creator: PlanCreator? = null
    var related: ArrayList<Int>? = null
    var completion: Int = 0
    var sequence: Int = 0
    var sections: Int = 0
    var username: String = ""
    var updated_at: String= ""
    var user_updated_at: String= ""
    var user_created_at: String= ""
    var user_start_at: String= ""
    var start_at: String= ""
    var image: Int? = null
    var image_ext: String= ""

    init {
        // tp, ti and ie are read with a bare getString, so a missing key makes the constructor
        // throw JSONException; the isNull-guarded keys fall back instead, because org.json's
        // isNull is true both for an absent key and for JSON null.
        type = jsonObject.getString("tp")
        title = jsonObject.getString("ti")
        chart_id = if (jsonObject.isNull("iu")) 0 else jsonObject.getInt("iu")
        chart_ext = jsonObject.getString("ie")
        youtube_url = if (jsonObject.isNull("yu")) "" else jsonObject.getString("yu")
        rating_global = if (jsonObject.isNull("rtg")) 0 else jsonObject.getInt("rtg")
        rating_user = if (jsonObject.isNull("rt")) 0 else jsonObject.getInt("rt")
        number_of_days = if (jsonObject.isNull("da")) 0 else jsonObject.getInt("da")
        minutes_daily = if (jsonObject.isNull("md")) 0 else jsonObject.getInt("md")
        description = if (jsonObject.isNull("d")) "" else jsonObject.getString("d")
        // creator and related stay null, not empty, when cr or rs is absent or null.
        creator = if (jsonObject.has("cr") && !jsonObject.isNull("cr")) PlanCreator(jsonObject.getJSONObject("cr")) else null
        related = if (jsonObject.has("rs") && !jsonObject.isNull("rs")) listOfRef(jsonObject.getJSONArray("rs")) else null
        completion = if (jsonObject.has("c") && !jsonObject.isNull("c")) jsonObject.getInt("c") else 0
        username = if(jsonObject.has("us")) jsonObject.getString("us") else if (jsonObject.has("username")) jsonObject.getString("username") else ""
        sequence = if (jsonObject.isNull("s")) 0 else jsonObject.getInt("s")
        sections = if (jsonObject.isNull("ts")) 0 else jsonObject.getInt("ts")
        updated_at = if(jsonObject.has("u")) jsonObject.getString("u") else ""
        // usuat takes precedence over up and each is skipped if absent or null, e.g. usuat null
        // with up "x" gives "x".
        user_updated_at = if(jsonObject.has("usuat") && !jsonObject.isNull("usuat")) jsonObject.getString("usuat") else if(jsonObject.has("up") && !jsonObject.isNull("up")) jsonObject.getString("up") else ""

        user_created_at = if(jsonObject.isNull("uscat")) "" else jsonObject.getString("uscat")
        user_start_at = if(jsonObject.isNull("ust")) "" else jsonObject.getString("ust")
        start_at = if(jsonObject.isNull("st")) "" else jsonObject.getString("st")

        image = if(jsonObject.isNull("imh")) null else jsonObject.getInt("imh")
        image_ext = if(jsonObject.isNull("imhe")) "" else jsonObject.getString("imhe")

        // Runs last, after every field above has been set; its handling of the object and the
        // "Plan" label is defined in AbstractContent.
        initialize(jsonObject, "Plan")
    }

    private fun listOfRef(ref: JSONArray): ArrayList<Int> {

        val list = ArrayList<Int>()

        for (i in 0..(ref.length()-1) ) {

            list.add(ref.getInt(i))

        }

        return list

    }

    fun getURLOfAuthorImage(size: String): String {

        // Returns "" when there is no creator or its image_id is 0; e.g. size "m", image_id 7 and
        // image_ext "png" end in /m/7.png.
        return if(creator == null || creator?.image_id == 0) "" else "http://content.example/data/images/" + size + "/" + creator?.image_id + "." + creator?.image_ext

    }

    fun getURLOfChartPlanImage(size: String): String {


        val language = OptionsService.getLanguage()
        var directory = "charts"

        // Non-English charts live in a language-specific directory
        if(language != "en") {

            directory = "charts_$language"

        }

        val base_url = "http://content.example/data/$directory"
        var full_url = ""

        // chart_id 0 means no chart and gives ""; e.g. language "fr", size "s", chart_id 3 and
        // chart_ext "jpg" end in charts_fr/s/3.jpg.
        if(chart_id != 0) {

            full_url = "$base_url/$size/$chart_id.$chart_ext"

        }

        return full_url

    }

    fun getImageURL(size: String): String {

        var full_url = ""

        // Only null means no image here; an image of 0 still builds a path.
        if(image != null) {

            val base_url = "http://content.example/data/images"
            full_url = "$base_url/$size/$image.$image_ext"

        }

        return full_url

    }

}
