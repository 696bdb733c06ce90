/*
 * Models one day of a plan with its list of SectionContents, each stamped with this section's id
 * when parsed. Completion is computed on demand from the contents and never stored.
 * isSectionComplete checks only required items, and isExploreMoreSectionComplete checks only
 * optional ones.
 */
package com.melvarix.scriptureplus.models.reading_plan

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

class Section(jsonObject: JSONObject): Serializable {

    var id: Int = 0
    var title: String = ""
    var day_number: Int = 0
    var content: ArrayList<SectionContents> = ArrayList()
    var plan_id: Int = 0

    init {

        id = if(jsonObject.isNull("id")) 0 else jsonObject.getInt("id")
        title = if(jsonObject.isNull("ti")) "" else jsonObject.getString("ti")
        day_number = if(jsonObject.isNull("dn")) 0 else jsonObject.getInt("dn")
        // A missing or null cs gives an empty list; id is read first so listOfContents can copy it
        // into each item.
        content = if(jsonObject.isNull("cs")) ArrayList<SectionContents>() else listOfContents(jsonObject.getJSONArray("cs"))

    }

    private fun listOfContents(ref: JSONArray): ArrayList<SectionContents> {

        val list = ArrayList<SectionContents>()

        for (i in 0..(ref.length()-1) ) {

            val one_content = ref.getJSONObject(i)
            val sectionContents = SectionContents(one_content)
            sectionContents.section_id = id
            list.add(sectionContents)

        }

        return list

    }

    fun isSectionComplete(): Boolean {

        // Starts true and can only flip to false, so an empty list counts as complete; e.g. one
        // required item done and one optional item not done returns true.
        var completed = true
        for (cont in content) {

            if(cont.required && !cont.completed) {

                completed = false

            }

        }

        return completed

    }

    val isExploreMoreSectionComplete: Boolean get() {

        var completed = true
        for (cont in content) {

            if(!cont.required && !cont.completed) {

                completed = false

            }

        }

        return completed

    }

    // Accessor forms used by callers beside the properties.
    val isSectionComplete: Boolean
        @JvmName("isSectionCompleteProperty") get() = isSectionComplete()

    @JvmName("idValue") fun getId(): Int = id
    @JvmName("titleValue") fun getTitle(): String = title
    @JvmName("contentValue") fun getContent(): ArrayList<SectionContents> = content
    @JvmName("contentValue") fun setContent(value: ArrayList<SectionContents>) { content = value }
}
