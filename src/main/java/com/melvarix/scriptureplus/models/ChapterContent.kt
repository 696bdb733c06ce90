/*
 * Stores a chapter's notes as one JSON text in a Realm object and, on request, picks out the notes
 * that cover a single verse. setNotesToContainer parses data again on every call and walks each
 * known note array in a fixed order. It keeps the entries whose verse ranges contain the verse and
 * wraps each one in a typed AbstractContent. It returns the matches grouped under fixed output
 * keys, some of which differ from the input keys. Four geographic arrays feed one shared list, and
 * matching bios are folded into a single entry.
 */
package com.melvarix.scriptureplus.models

import com.melvarix.scriptureplus.models.notes.AbstractContent
import com.melvarix.scriptureplus.models.notes.Audience
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.models.notes.Evidence
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.models.notes.Speaker
import com.melvarix.scriptureplus.models.notes.TimeLine
import com.melvarix.scriptureplus.models.notes.VideoObj

import io.realm.RealmObject

import org.json.JSONArray
import org.json.JSONObject

/**
 * Realm model class; it is declared open because Realm subclasses its model classes with generated
 * proxies, so final classes cannot be persisted.
 */
open class ChapterContent : RealmObject() {
    /**
     * Language code of the stored content, "en" unless set otherwise; setNotesToContainer does not
     * read it.
     */
    var lang: String = "en"
    /**
     * Stored beside data but not read by the filtering method below.
     */
    var timestamp: Int = 0
    /**
     * Raw JSON object text holding every note array for the chapter; setNotesToContainer parses
     * it, and text that is not a JSON object makes that call throw JSONException.
     */
    var data: String = ""

    /**
     * For each note array present in data, each entry is tested against its "vs" ranges and kept
     * if any range contains verseId, then built into its note type and appended to the list for
     * its category. The result always holds the same fourteen keys, each mapped to a list that is
     * empty when the source array is missing, empty or has no match. A JSONException from any
     * malformed entry aborts the whole call, and no partial map is returned.
     */
    fun setNotesToContainer(verseId: Int): HashMap<String, ArrayList<AbstractContent>> {
        // Parsed fresh on each call, so nothing is cached between verses; callers filtering many
        // verses pay the parse cost every time.
        val jsonObject = JSONObject((data))
        val notesobject = HashMap<String, ArrayList<AbstractContent>>() // final render object
        // One accumulator per output key, and all are filled by the blocks below and registered in
        // the map at the end.
        val scripture_speakers = ArrayList<AbstractContent>()
        val scripture_images = ArrayList<AbstractContent>()
        val scripture_charts = ArrayList<AbstractContent>()
        val scripture_videos = ArrayList<AbstractContent>()
        val scripture_knowhys = ArrayList<AbstractContent>()
        val scripture_quotes = ArrayList<AbstractContent>()
        val scripture_commentarys = ArrayList<AbstractContent>()
        val scripture_qas = ArrayList<AbstractContent>()
        val scripture_pgpinsightpost = ArrayList<AbstractContent>()
        val scripture_locations = ArrayList<AbstractContent>()
        val scripture_timelines = ArrayList<AbstractContent>()
        val scripture_bios = ArrayList<AbstractContent>()
        // Shared by the geo_locations, geo_cities, geo_rooms and geo_sites blocks, so entries
        // appear in that source order and are not de-duplicated across them.
        val scripture_geo_locations = ArrayList<AbstractContent>()
        val scripture_evc_evidences = ArrayList<AbstractContent>()

        // Each block checks has() first so that a missing key is skipped instead of throwing, but
        // a key present with a non-array value still throws from getJSONArray.
        if (jsonObject.has("scripture_knowhys")) {
            if (jsonObject.getJSONArray("scripture_knowhys").length() > 0) {
                val knowhy_list: JSONArray = jsonObject.getJSONArray("scripture_knowhys")
                val knowhy_size: Int = knowhy_list.length()

                for (i in 0 until knowhy_size) {
                    val knowhy_object = knowhy_list.getJSONObject(i)
                    // Every entry must carry a "vs" array; an entry without one throws
                    // JSONException and stops the whole method, not just this block.
                    val vresarray = knowhy_object.getJSONArray("vs").length()
                    // Set once and never reset, so an entry whose ranges overlap the verse several
                    // times is still added only once.
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = knowhy_object.getJSONArray("vs").getJSONObject(j)
                        // A range starts at verse v and spans c verses, covering v through v + c -
                        // 1; for v = 5 and c = 3, verses 5, 6 and 7 match and 8 does not, while c
                        // = 0 gives an empty range that never matches.
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            // The inner loop keeps scanning the remaining ranges after a match;
                            // only the flag matters.
                            matched = true
                        }
                    }
                    if (matched) {
                        // The note is built from the whole entry object, not just the matching
                        // range, so the note keeps all of its ranges.
                        scripture_knowhys.add(KnoWhy(knowhy_object, "resumed_data"))
                    }
                }
            }
        }

        // Evidence entries use the same range test; the input key here is also the output key at
        // the end.
        if (jsonObject.has("evc_evidences")) {
            if (jsonObject.getJSONArray("evc_evidences").length() > 0) {
                val evidence_list: JSONArray = jsonObject.getJSONArray("evc_evidences")
                val evidence_size: Int = evidence_list.length()

                for (i in 0 until evidence_size) {
                    val evidence_object = evidence_list.getJSONObject(i)
                    val vresarray = evidence_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = evidence_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_evc_evidences.add(Evidence(evidence_object, "resumed_data"))
                    }
                }
            }
        }

        // Videos use the same range test as the other categories, with no extra handling.
        if (jsonObject.has("scripture_videos")) {
            if (jsonObject.getJSONArray("scripture_videos").length() > 0) {
                val video_list: JSONArray = jsonObject.getJSONArray("scripture_videos")
                val video_size: Int = video_list.length()

                for (i in 0 until video_size) {
                    val video_object = video_list.getJSONObject(i)
                    val vresarray = video_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = video_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_videos.add(VideoObj(video_object, "resumed_data"))
                    }
                }
            }
        }

        if (jsonObject.has("scripture_speakers")) {
            if (jsonObject.getJSONArray("scripture_speakers").length() > 0) {
                val speaker_list: JSONArray = jsonObject.getJSONArray("scripture_speakers")
                val speaker_size: Int = speaker_list.length()

                for (i in 0 until speaker_size) {
                    val speaker_object = speaker_list.getJSONObject(i)
                    val vresarray = speaker_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = speaker_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_speakers.add(Speaker(speaker_object, "resumed_data"))
                    }
                }
            }
        }

        // Images and charts are both built as MediaImage and are told apart only by the type
        // string passed in, "image" here and "chart" below, while going to separate lists.
        if (jsonObject.has("scripture_images")) {
            if (jsonObject.getJSONArray("scripture_images").length() > 0) {
                val image_list: JSONArray = jsonObject.getJSONArray("scripture_images")
                val image_size: Int = image_list.length()

                for (i in 0 until image_size) {
                    val image_object = image_list.getJSONObject(i)
                    val vresarray = image_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = image_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_images.add(MediaImage(image_object, "image", "resumed_data"))
                    }
                }
            }
        }

        // Charts use the same range test and MediaImage type as images, with "chart" as the type
        // string.
        if (jsonObject.has("scripture_charts")) {
            if (jsonObject.getJSONArray("scripture_charts").length() > 0) {
                val chart_list: JSONArray = jsonObject.getJSONArray("scripture_charts")
                val chart_size: Int = chart_list.length()

                for (i in 0 until chart_size) {
                    val chart_object = chart_list.getJSONObject(i)
                    val vresarray = chart_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = chart_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_charts.add(MediaImage(chart_object, "chart", "resumed_data"))
                    }
                }
            }
        }

        // Quotes use the same range test as the other categories, with no extra handling.
        if (jsonObject.has("scripture_quotes")) {
            if (jsonObject.getJSONArray("scripture_quotes").length() > 0) {
                val quote_list: JSONArray = jsonObject.getJSONArray("scripture_quotes")
                val quote_size: Int = quote_list.length()

                for (i in 0 until quote_size) {
                    val quote_object = quote_list.getJSONObject(i)
                    val vresarray = quote_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = quote_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_quotes.add(Quote(quote_object, "resumed_data"))
                    }
                }
            }
        }

        // The input key "commentaries" is read here, but the matches are returned under
        // "scripture_commentarys".
        if (jsonObject.has("commentaries")) {
            if (jsonObject.getJSONArray("commentaries").length() > 0) {
                val commentary_list: JSONArray = jsonObject.getJSONArray("commentaries")
                val commentary_size: Int = commentary_list.length()

                for (i in 0 until commentary_size) {
                    val commentary_object = commentary_list.getJSONObject(i)
                    val vresarray = commentary_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = commentary_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_commentarys.add(Commentary(commentary_object, "resumed_data"))
                    }
                }
            }
        }

        // Question-and-answer entries use the same range test, with no extra handling.
        if (jsonObject.has("scripture_qas")) {
            if (jsonObject.getJSONArray("scripture_qas").length() > 0) {
                val qa_list: JSONArray = jsonObject.getJSONArray("scripture_qas")
                val qa_size: Int = qa_list.length()

                for (i in 0 until qa_size) {
                    val qa_object = qa_list.getJSONObject(i)
                    val vresarray = qa_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = qa_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_qas.add(QA(qa_object, "resumed_data"))
                    }
                }
            }
        }

        // The input key "pgpcinsights_posts" is read here, but the matches are returned under
        // "scripture_pgpinsightpost".
        if (jsonObject.has("pgpcinsights_posts")) {
            if (jsonObject.getJSONArray("pgpcinsights_posts").length() > 0) {
                val post_list: JSONArray = jsonObject.getJSONArray("pgpcinsights_posts")
                val post_size: Int = post_list.length()

                for (i in 0 until post_size) {
                    val post_object = post_list.getJSONObject(i)
                    val vresarray = post_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = post_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_pgpinsightpost.add(PGPinsightPost(post_object, "resumed_data"))
                    }
                }
            }
        }

        // Bios are the only category that is transformed after matching; see the merge below.
        if (jsonObject.has("scripture_bios")) {
            if (jsonObject.getJSONArray("scripture_bios").length() > 0) {
                val bio_list: JSONArray = jsonObject.getJSONArray("scripture_bios")
                val bio_size: Int = bio_list.length()
                // Matches go into this temporary list instead of straight into scripture_bios,
                // because only their names are used afterwards.
                val tarr = ArrayList<Audience>()
                for (i in 0 until bio_size) {
                    val bio_object = bio_list.getJSONObject(i)
                    val vresarray = bio_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = bio_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1))) {
                            matched = true
                        }
                    }
                    if (matched) {
                        // Each match is built as an Audience only so that its name can be read in
                        // the merge step.
                        tarr.add(Audience(bio_object, "resumed_data"))
                    }
                }
                // matching bios are merged into a single entry listing all names
                if (tarr.size > 0) {
                    // The merged entry is a synthetic JSON object with id 0 and a "ti" field, so
                    // scripture_bios holds at most one element however many bios matched.
                    val newobj1 = JSONObject()
                    val name = ArrayList<String>()
                    for (i in 0 until tarr.size) {
                        // Names keep the order of their bios in the source array.
                        name.add(tarr[i].name)
                    }
                    newobj1.put("id", 0)
                    // For matched names "A" and "B" the text is "A, B"; trim only strips
                    // whitespace at the ends of the joined text, not around inner names.
                    newobj1.put("ti", name.joinToString(", ").trim())
                    // The merged Audience is built from the synthetic object, not from any source
                    // entry, so per-bio fields other than the names are not carried over.
                    scripture_bios.add(Audience(newobj1, "resumed_data"))
                }
            }
        }

        // Timeline entries are read from "scripture_timeline" and returned under the same key.
        if (jsonObject.has("scripture_timeline")) {
            if (jsonObject.getJSONArray("scripture_timeline").length() > 0) {
                val timeline_list: JSONArray = jsonObject.getJSONArray("scripture_timeline")
                val timeline_size: Int = timeline_list.length()

                for (i in 0 until timeline_size) {
                    val timeline_object = timeline_list.getJSONObject(i)
                    val vresarray = timeline_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = timeline_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_timelines.add(TimeLine(timeline_object, "resumed_data"))
                    }
                }
            }
        }

        // First of the four geographic sources; its matches lead the shared list.
        if (jsonObject.has("geo_locations")) {
            if (jsonObject.getJSONArray("geo_locations").length() > 0) {
                val location_list: JSONArray = jsonObject.getJSONArray("geo_locations")
                val location_size: Int = location_list.length()

                for (i in 0 until location_size) {
                    val location_object = location_list.getJSONObject(i)
                    val vresarray = location_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = location_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_geo_locations.add(GeoLocation(location_object, "resumed_data"))
                    }
                }
            }
        }

        // Cities are appended after locations into the same list, so callers cannot tell the
        // sources apart by list.
        if (jsonObject.has("geo_cities")) {
            if (jsonObject.getJSONArray("geo_cities").length() > 0) {
                val location_list: JSONArray = jsonObject.getJSONArray("geo_cities")
                val location_size: Int = location_list.length()

                for (i in 0 until location_size) {
                    val location_object = location_list.getJSONObject(i)
                    val vresarray = location_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = location_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_geo_locations.add(GeoLocation(location_object, "resumed_data"))
                    }
                }
            }
        }

        // Rooms are appended after cities into the shared geographic list.
        if (jsonObject.has("geo_rooms")) {
            if (jsonObject.getJSONArray("geo_rooms").length() > 0) {
                val location_list: JSONArray = jsonObject.getJSONArray("geo_rooms")
                val location_size: Int = location_list.length()

                for (i in 0 until location_size) {
                    val location_object = location_list.getJSONObject(i)
                    val vresarray = location_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = location_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_geo_locations.add(GeoLocation(location_object, "resumed_data"))
                    }
                }
            }
        }

        // Sites come last in the shared geographic list.
        if (jsonObject.has("geo_sites")) {
            if (jsonObject.getJSONArray("geo_sites").length() > 0) {
                val location_list: JSONArray = jsonObject.getJSONArray("geo_sites")
                val location_size: Int = location_list.length()

                for (i in 0 until location_size) {
                    val location_object = location_list.getJSONObject(i)
                    val vresarray = location_object.getJSONArray("vs").length()
                    var matched = false
                    for (j in 0 until vresarray) {
                        val vres: JSONObject = location_object.getJSONArray("vs").getJSONObject(j)
                        if ((verseId >= vres.getInt("v")) && (verseId <= (vres.getInt("v") + vres.getInt("c") - 1)) ) {
                            matched = true
                        }
                    }
                    if (matched) {
                        scripture_geo_locations.add(GeoLocation(location_object, "resumed_data"))
                    }
                }
            }
        }

        // Every key is put unconditionally, so each of them is present in the result even when its
        // list is empty.
        notesobject.put("scripture_speakers", scripture_speakers)
        notesobject.put("scripture_images", scripture_images)
        notesobject.put("scripture_charts", scripture_charts)
        notesobject.put("scripture_videos", scripture_videos)
        notesobject.put("scripture_knowhys", scripture_knowhys)
        notesobject.put("scripture_quotes", scripture_quotes)
        notesobject.put("scripture_commentarys", scripture_commentarys)
        notesobject.put("scripture_qas", scripture_qas)
        notesobject.put("scripture_pgpinsightpost", scripture_pgpinsightpost)
        notesobject.put("scripture_location", scripture_locations)
        notesobject.put("scripture_timeline", scripture_timelines)
        notesobject.put("scripture_bios", scripture_bios)
        // The single "geo_locations" output key carries the matches from all four geographic
        // source arrays.
        notesobject.put("geo_locations", scripture_geo_locations)
        notesobject.put("evc_evidences", scripture_evc_evidences)

        // A new map and new lists are built on every call, so callers may change them without
        // affecting data or other calls.
        return notesobject
    }
}
