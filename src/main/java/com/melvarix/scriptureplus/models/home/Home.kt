/*
 * Parses the whole home-screen payload into one object. The constructor walks the optional
 * top-level keys, fills each matching field and leaves the rest at their defaults. Nested objects
 * go to the button, Section and StudyOfDay constructors, while arrays pass through three private
 * helpers that build one model per element. The plans section is handled differently: after its
 * Section is built, each entry gets a detail object looked up through ReadingPlans in the separate
 * on_home_plans_section_contents object, so both keys are read together.
 */
package com.melvarix.scriptureplus.models.home

import com.google.gson.JsonParser
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.reading_plan.Section
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

class Home(jsonObject: JSONObject) : AbstractContent() {

    var title = ""
    var user = ""
    var cmfButton: CMFButton? = null

    var ssButton: SSButton? = null

    var spButton: SPButton? = null

    /**
     * Every nullable field here stays null when its key is absent or JSON null, while an empty
     * array yields an empty list instead.
     */
    var onHomePlans: ArrayList<Plan>? = null


    var onHomePlansSection: Section? = null
    var onHomePlansSectionContent: JSONObject? = null


    var myPlans: ArrayList<Plan>? = null
    var videos: ArrayList<Video>? = null
    var articles: ArrayList<Article>? = null
    var day = ""
    var studyOfDay: StudyOfDay? = null

    init {
        // Checking has() and isNull() first leaves the field at its default rather than letting
        // the getter throw on a missing key.
        if (jsonObject.has("ti") && !jsonObject.isNull("ti")){
            title =  jsonObject.getString("ti")
        }

        if (jsonObject.has("u") && !jsonObject.isNull("u")){
            user =  jsonObject.getString("u")
        }

        if (jsonObject.has("d") && !jsonObject.isNull("d")){
            day =  jsonObject.getString("d")
        }

        if (jsonObject.has("button_cfm") && !jsonObject.isNull("button_cfm")){
            val cfmButtonObj = jsonObject.getJSONObject("button_cfm")
            cmfButton = CMFButton(cfmButtonObj)

        }

        if (jsonObject.has("button_study_scriptures") && !jsonObject.isNull("button_study_scriptures")){
            val ssButtonObj = jsonObject.getJSONObject("button_study_scriptures")
                ssButton = SSButton(ssButtonObj)
        }

        if (jsonObject.has("button_study_plans") && !jsonObject.isNull("button_study_plans")){
            val spButtonObj = jsonObject.getJSONObject("button_study_plans")
            spButton = SPButton(spButtonObj)
        }

        if (jsonObject.has("on_home_plans") && !jsonObject.isNull("on_home_plans")){
            val thisArray = jsonObject.getJSONArray("on_home_plans")
                onHomePlans = listOfPlans(thisArray)
        }

        if (jsonObject.has("on_home_plans_section") && !jsonObject.isNull("on_home_plans_section")){

            val objTs = jsonObject.getJSONObject("on_home_plans_section")
            onHomePlansSection = Section(objTs)
            onHomePlansSection?.let {
                // Attach the matching detail from the section contents to each entry
                for (options in it.getContent()) {
                    val thisPlanCFunc = ReadingPlans()

                    val gson = JsonParser()
                    // This reads on_home_plans_section_contents without a has() check, so whenever
                    // the section has entries this key must be present or getJSONObject throws.
                    // The object is converted from org.json to a Gson JsonObject by printing and
                    // reparsing its text.
                    val jsonObge = gson.parse(jsonObject.getJSONObject("on_home_plans_section_contents").toString()).asJsonObject

                    options.setJson_detail_object(thisPlanCFunc.getJsonDetail(options, jsonObge))
                }
            }

        }
        // The same contents object is also stored raw, whether or not the section key was present.
        if (jsonObject.has("on_home_plans_section_contents") && !jsonObject.isNull("on_home_plans_section_contents")) {
            onHomePlansSectionContent = jsonObject.getJSONObject("on_home_plans_section_contents")
        }

        if (jsonObject.has("my_plans") && !jsonObject.isNull("my_plans")){
            val thisArray = jsonObject.getJSONArray("my_plans")
            myPlans = listOfPlans(thisArray)
        }
        if (jsonObject.has("videos") && !jsonObject.isNull("videos")){
            val thisArray = jsonObject.getJSONArray("videos")
            videos = listOfVideos(thisArray)
        }
        if (jsonObject.has("articles") && !jsonObject.isNull("articles")){
            val thisArray = jsonObject.getJSONArray("articles")
            articles = listOfArticles(thisArray)
        }

        if (jsonObject.has("sod") && !jsonObject.isNull("sod")){
            val sodObj = jsonObject.getJSONObject("sod")
            studyOfDay = StudyOfDay(sodObj)
        }
    }

    private fun listOfVideos(ref: JSONArray): ArrayList<Video>{
        val list = ArrayList<Video>()

        var thisArray = ref
        // When the array is empty, 0..(length - 1) is 0..-1, an empty range, so the helper returns
        // an empty list without reading anything.
        for ( i in (0..(thisArray.length() - 1)) ){
            val thisJsonObject = thisArray.getJSONObject(i)
            list.add(Video(thisJsonObject))
        }

        return list
    }

    private fun listOfPlans(ref: JSONArray): ArrayList<Plan>{
        val list = ArrayList<Plan>()

        var thisArray = ref
        // Any element that is not a JSON object makes getJSONObject throw, which aborts the whole
        // Home construction.
        for ( i in (0..(thisArray.length() - 1)) ){
            val thisJsonObject = thisArray.getJSONObject(i)
            list.add(Plan(thisJsonObject))
        }

        return list
    }

    private fun listOfArticles(ref: JSONArray): ArrayList<Article>{
        val list = ArrayList<Article>()

        var thisArray = ref
        for ( i in (0..(thisArray.length() - 1)) ){
            val thisJsonObject = thisArray.getJSONObject(i)

            // Only elements whose tp is exactly scripture_knowhys are kept. For [{tp:
            // scripture_knowhys}, {tp: video}, {}], the result holds one Article and the other two
            // are skipped silently.
            if (thisJsonObject.has("tp") && !thisJsonObject.isNull("tp")){
                if (thisJsonObject.getString("tp") == "scripture_knowhys"){
                    list.add(Article(thisJsonObject))
                }


            }

        }

        return list
    }

}
