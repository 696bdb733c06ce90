/*
 * Models one item of a reading-plan section, parsed from a JSON object with short keys, and builds
 * its display title and image address. getTitle calls translateReference for scripture-reference
 * items. translateReference asks SearchChapterService for the chapter in OptionsService.language,
 * so the title depends on that setting at call time. getURLOfImage returns an empty string when no
 * image id was parsed.
 */
package com.melvarix.scriptureplus.models.reading_plan

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.SearchChapter
import com.melvarix.scriptureplus.service.OptionsService
import com.melvarix.scriptureplus.service.SearchChapterService
import java.io.Serializable
import org.json.JSONObject

/**
 * The constructor fills every field except json_detail_object from the JSON; a missing or null key
 * leaves the default (0, "", false or null).
 */
class SectionContents (jsonObject: JSONObject): Serializable {
    var id: Int =0
    var section_id: Int=0
    var object_type: String=""
    var object_title: String=""
    var object_image_extension: String=""
    var scripture_reference: String=""
    /**
     * The constructor never fills this; it stays empty until setJson_detail_object is called.
     */
    var json_detail_object: String=""
    var object_id: Int=0
    var object_id_image:Int=0
    var required: Boolean=false
    var completed: Boolean=false
    /**
     * Unlike the other fields, these two are nullable, so "no marker" stays null rather than
     * becoming 0 or "".
     */
    var marker_time: String?=null
    var marker_time_duration: Int?=null

    init{

        // isNull is true for both an absent key and a JSON null, so a single check covers both
        // cases before the typed getter.
        this.id = if (jsonObject.isNull("id")) 0 else jsonObject.getInt("id")
        this.object_id = if (jsonObject.isNull("oid")) 0 else jsonObject.getInt("oid")
        this.object_id_image = if (jsonObject.isNull("oim")) 0 else jsonObject.getInt("oim")
        this.object_type = if (jsonObject.isNull("ot")) "" else jsonObject.getString("ot")
        this.object_title = if (jsonObject.isNull("oti")) "" else jsonObject.getString("oti")
        this.object_image_extension = if (jsonObject.isNull("oie")) "" else jsonObject.getString("oie")
        this.scripture_reference = if (jsonObject.isNull("rf")) "" else jsonObject.getString("rf")
        // Only an integer 1 marks the item required; for example, r=2 or a missing r gives false.
        this.required = if (!jsonObject.isNull("r") && jsonObject.getInt("r")==1) true else false
        this.completed = if (jsonObject.isNull("c")) false else jsonObject.getBoolean("c")
        this.marker_time = if (jsonObject.isNull("mt")) null else jsonObject.getString("mt")
        this.marker_time_duration = if (jsonObject.isNull("mdu")) null else jsonObject.getInt("mdu")
    }


    fun getTitle(withType: Boolean = false): String{
        var title= this.object_title
        // For scripture-reference items, object_title is ignored and the translated reference is
        // used instead.
        if (object_type=="scripture_references"){
            title= translateReference(scripture_reference)
        }
        // Types not listed below fall through and return the bare title with no prefix.
        if (withType){
            when(object_type){
                "commentary_comments"-> return Application.instance.resources.getString(R.string.commentary)+": "+title
                "scripture_knowhys"-> return "KnoWhy "+title
                "scripture_videos"-> return "Videos: "+title
                "scripture_bios"-> return Application.instance.resources.getString(R.string.bios)+": "+title
                "scripture_quotes"-> return Application.instance.resources.getString(R.string.quote)+": "+title
                "evc_evidences"-> return Application.instance.resources.getString(R.string.evc_evidence)+": "+title
                "pgpcinsights_posts"-> return Application.instance.resources.getString(R.string.insights)+": "+title

            }
        }
        return title
    }

    fun getURLOfImage(size: String): String{
        // An image id of 0 means none was parsed, so the empty-string result is the "no image"
        // case.
        if (this.object_id_image!=0){
            return "http://images-host.example/data/images/${size}/${this.object_id_image}.${this.object_image_extension}"
        }else{
            return ""
        }
    }

    // Replaces the chapter names of "Chapter:verses" references with their names in the current language
    fun translateReference(referencesStr: String): String {
        // English references are returned as they are, with no chapter lookups.
        if (OptionsService.language=="en"){
            return referencesStr
        }
        var rst = referencesStr.split(";")
        var arrayStrings: MutableList<String> = mutableListOf()
        for (ref in rst){
            // For example, " Alma 5:3-7" gives the chapter part "Alma 5" after trimming.
            var refS = ref.split(":").first().trim()
            var chapter = SearchChapterService.getSearchChaptersByChapterName(refS)
            // A reference whose chapter name is not found is left out of the result.
            if (chapter!=null){
                // Looks up the same volume, book and chapter in the current language and keeps the
                // original name if none is found or the name is empty.
                var chapterI = SearchChapterService.getSearchChaptersBy(chapter.volume_id,chapter.book_id,chapter.chapter_number,OptionsService.language)
                if (chapterI!=null && chapterI.chapter_name.isNotEmpty()){
                    refS = chapterI.chapter_name
                }
                // Without a colon, last() returns the whole reference, which is why the next line
                // checks for a colon before appending verses.
                var verses = ref.split(":").last()
                arrayStrings.add(if (ref.contains(":")) refS+":"+verses else refS)
            }
        }
        // If no reference was matched, the untranslated input is returned rather than an empty
        // string.
        if (arrayStrings.isNotEmpty()){
            var strReferenceLanguage = arrayStrings.joinToString(separator = "; ")
            return  strReferenceLanguage
        }else{
            return referencesStr
        }

    }

    // Accessor forms used by callers beside the properties.
    @JvmName("idValue") fun getId(): Int = id
    @JvmName("jsonDetailObjectValue") fun setJson_detail_object(value: String) { json_detail_object = value }
}
