/*
 * Parses a plan's sections: the constructor reads the header keys, then turns array s into Section
 * objects stamped with this plan's id. completedSections counts the sections whose required
 * contents are all done.
 */
package com.melvarix.scriptureplus.models.reading_plan

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

class PlanSections(jsonObject: JSONObject): Serializable {

    var id: Int = 0
    var title: String = ""
    var number_of_days: Int = 0
    var minutes_daily: Int = 0
    var sections: ArrayList<Section> = ArrayList()

    init {

        id = if(jsonObject.isNull("id")) 0 else jsonObject.getInt("id")
        title = jsonObject.getString("ti")
        number_of_days = if(jsonObject.isNull("da")) 0 else jsonObject.getInt("da")
        minutes_daily = if(jsonObject.isNull("md")) 0 else jsonObject.getInt("md")
        // id is assigned above, so each Section gets the real plan id; s must be present or
        // getJSONArray throws.
        sections = listOfSections(jsonObject.getJSONArray("s"))

    }

    private fun listOfSections(ref: JSONArray): ArrayList<Section> {

        val list = ArrayList<Section>()

        for (i in 0..(ref.length()-1) ) {

            val one_section = ref.getJSONObject(i)
            val section = Section(one_section)
            section.plan_id = id
            list.add(section)

        }

        return list

    }

    /**
     * A section with no required content counts as complete, so it adds to this total.
     */
    fun completedSections(): Int {

        var count = 0

        for (section in this.sections) {

            if(section.isSectionComplete()) {

                count += 1

            }

        }

        return count

    }
}
