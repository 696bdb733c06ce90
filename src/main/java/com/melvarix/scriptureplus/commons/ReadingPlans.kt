/*
 * Helpers for reading-plan screens that work on a plan's section content items. getJsonDetail
 * finds the detail record for one item in a bundled Gson object. setShareContent and
 * firebaseContentLog later parse an item's json_detail_object with org.json, and for references
 * they expect the {"list": [...]} shape that getJsonDetail builds. The other helpers open the
 * right plan detail screen, build the "n of total : type" header, and compute the required-content
 * completion percentage. The class holds no state of its own; it reads app resources through
 * Application.instance and the language through OptionsService.
 */
package com.melvarix.scriptureplus.commons

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.ReadingPlansDetailsChronoActivity
import com.melvarix.scriptureplus.ReadingPlansDetailsTopicalActivity
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.reading_plan.PlanSections
import com.melvarix.scriptureplus.models.reading_plan.SectionContents
import com.melvarix.scriptureplus.service.OptionsService
import java.io.Serializable
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

class ReadingPlans {
	/**
	 * Plan.type values compared in goToPlanTarget; all four chronological variants open the same
	 * chronological detail screen.
	 */
	companion object {
		const val PLAN_TYPE_TOPICAL = "Topical"
		const val PLAN_TYPE_CHRONOLOGICAL = "Chronological"
		const val PLAN_TYPE_CHRONOLOGICAL_WEEK = "Chronological (by week)"
		const val PLAN_TYPE_CHRONOLOGICAL_FLEX = "Chronological Flexible"
		const val PLAN_TYPE_CHRONOLOGICAL_FLEX_WEEK = "Chronological Flexible (by week)"
	}


	/**
	 * Chooses the array named after the item's object_type, scans it linearly and returns the
	 * first match's JSON text. A missing array key, or an element lacking the compared field,
	 * throws instead of falling through to the empty result.
	 */
	fun getJsonDetail(sc: SectionContents, json: JsonObject): String {
		when (sc.object_type) {
			"scripture_qas" -> {
				val contents = json.getAsJsonArray("qas").filter { sc.object_id == it.asJsonObject["id"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"pgpcinsights_posts" -> {
				val contents = json.getAsJsonArray("pgpcinsights").filter { sc.object_id == it.asJsonObject["id"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"evc_evidences" -> {
				// Evidences, and knowhys below, match object_id against the record's "number"
				// field, not "id".
				val contents = json.getAsJsonArray("evidences").filter { sc.object_id == it.asJsonObject["number"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"scripture_references" -> {
				// The item's reference string is split on ';' and trimmed, so "A; B" becomes
				// ["A","B"], and every record whose "r" equals either one is kept.
				val contents = json.getAsJsonArray("references").filter { sc.scripture_reference.split(";").map { it.trim() }.contains(it.asJsonObject["r"].asString) }
				if (contents.isNotEmpty()) {
					// All matching records are kept under "list", the key setShareContent reads
					// back, instead of only the first.
					return JSONObject().put("list", contents).toString()
				} else {
					// No match on "r": try matching the references on "ro" instead
					val contents2 = json.getAsJsonArray("references").filter { sc.scripture_reference.split(";").map { it.trim() }.contains(it.asJsonObject["ro"].asString) }
					if (contents2.isNotEmpty()) {
						return JSONObject().put("list", contents2).toString()
					}
				}
			}
			"scripture_knowhys" -> {
				val contents = json.getAsJsonArray("knowhys").filter { sc.object_id == it.asJsonObject["number"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"scripture_bios" -> {
				val contents = json.getAsJsonArray("bios").filter { sc.object_id == it.asJsonObject["id"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"scripture_snippets" -> {
				val contents = json.getAsJsonArray("snippets").filter { sc.object_id == it.asJsonObject["id"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"scripture_charts" -> {
				// Charts, images and videos compare the item's own id, not object_id, with the
				// record id.
				val contents = json.getAsJsonArray("charts").filter { sc.id == it.asJsonObject["id"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"commentary_comments" -> {
				val contents = json.getAsJsonArray("commentaries").filter { sc.object_id == it.asJsonObject["id"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"scripture_images" -> {
				val contents = json.getAsJsonArray("images").filter { sc.id == it.asJsonObject["id"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"scripture_quotes" -> {
				val contents = json.getAsJsonArray("quotes").filter { sc.object_id == it.asJsonObject["id"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"scripture_speakers" -> {
				val contents = json.getAsJsonArray("speakers").filter { sc.object_id == it.asJsonObject["id"].asInt }
				if (contents.isNotEmpty())
					return contents.first().toString()
			}
			"scripture_videos" -> {
				val contents = json.getAsJsonArray("videos").filter { sc.id == it.asJsonObject["id"].asInt }
				if (contents.size > 0)
					return contents.first().toString()
			}
		}

		// An unknown type or no match yields "{}", so later parsing finds no fields and share text
		// stays empty.
		return JsonObject().toString()
	}

	/**
	 * An unrecognised plan type relaunches the caller's own activity class with the same extras;
	 * getInFromHome may be null because it is sent as a nullable Serializable.
	 */
	fun goToPlanTarget(activity: AppCompatActivity, p: Plan, getInFromHome: Boolean? = false) {
		val target: Class<*> = when (p.type) {
			PLAN_TYPE_TOPICAL -> ReadingPlansDetailsTopicalActivity::class.java
			PLAN_TYPE_CHRONOLOGICAL -> ReadingPlansDetailsChronoActivity::class.java
			PLAN_TYPE_CHRONOLOGICAL_WEEK -> ReadingPlansDetailsChronoActivity::class.java
			PLAN_TYPE_CHRONOLOGICAL_FLEX -> ReadingPlansDetailsChronoActivity::class.java
			PLAN_TYPE_CHRONOLOGICAL_FLEX_WEEK -> ReadingPlansDetailsChronoActivity::class.java
			else -> activity::class.java
		}

		val intent = Intent(activity, target)
		// The receiving screen reads the plan object, its id and the home-entry flag from the
		// extras "plan", "plan_id" and "get_in".
		intent.putExtra("plan", p as Serializable)
		intent.putExtra("plan_id", p.id)
		intent.putExtra("get_in", getInFromHome as Serializable?)
		activity.startActivity(intent)
		// Called after startActivity so the slide animation applies to this transition.
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
	}

	/**
	 * For position 2 in a list of 5 with the R.string.n_of_elemnts text, {CURRENT} becomes 3 and
	 * {TOTAL} becomes 5, then " : " and the type label are appended. A null list falls to the
	 * generic text label and puts "null" in {TOTAL}; an out-of-range position throws from get.
	 */
	fun getTitle(arrSectionContent: List<SectionContents>?, position: Int): String {
		val resType = when (arrSectionContent?.get(position)?.object_type) {
			"scripture_references" -> Application.instance.resources.getString(R.string.scripture)
			"scripture_knowhys" -> Application.instance.resources.getString(R.string.knowhy)
			"scripture_bios" -> Application.instance.resources.getString(R.string.bios)
			"scripture_snippets" -> Application.instance.resources.getString(R.string.text)
			"scripture_charts" -> Application.instance.resources.getString(R.string.image)
			"commentary_comments" -> Application.instance.resources.getString(R.string.commentary)
			"scripture_images" -> Application.instance.resources.getString(R.string.image)
			"scripture_quotes" -> Application.instance.resources.getString(R.string.quote)
			"scripture_speakers" -> Application.instance.resources.getString(R.string.text)
			"scripture_videos" -> Application.instance.resources.getString(R.string.video)
			"pgpcinsights_posts" -> Application.instance.resources.getString(R.string.insights)
			"evc_evidences" -> Application.instance.resources.getString(R.string.evc_evidence)
			else -> Application.instance.resources.getString(R.string.text)
		}

		val str = Application.instance.resources.getString(R.string.n_of_elemnts)
		return str.replace("{CURRENT}", "${position + 1}")
				.replace("{TOTAL}", "${arrSectionContent?.size}") + " : " + resType
	}

	/**
	 * The callback receives the title and the body to share. Link shares pass a null title and
	 * return early. A malformed json_detail_object throws here, because this method does not catch
	 * it.
	 */
	fun setShareContent(item: SectionContents, callback: (a: String?, b: String) -> Unit) {
		 var json = JSONObject(item.json_detail_object)
		var title : String? = null
		var description = ""

		title = item.getTitle()

		when (item.object_type) {
			"pgpcinsights_posts" -> {
				if (!json.isNull("url")) {
					description = json.getString("url")
					// Link shares are sent without a title
					callback(null, description)
					return
				}
			}
			"scripture_references" -> {
				if (!json.isNull("list")) {
					// The list is read as a string and re-parsed, which accepts it whether it was
					// stored as an array or as array text.
					val contents = JSONArray(json.getString("list").toString())
					for (scId in 0 until contents.length()) {
						val scNum = contents.getJSONObject(scId)

						if (!scNum.isNull("r")) {
							val ref = scNum.getString("r")
							// Each reference adds its translated name and "<br>", then one "number
							// text" line per verse. A reference with two verses gives "Ref<br>1
							// text\n2 text\n".
							description += "${item.translateReference(ref)}<br>"

							if (!scNum.isNull("cs")) {
								val verses = scNum.getJSONArray("cs")
								for (vId in 0 until verses.length()) {
									val verse = verses.getJSONObject(vId)
									// The verse text has ¶ and § marks and newlines removed after
									// AppRun.clearText, so each verse ends with exactly the one
									// appended newline.
									description += verse.getInt("n").toString() + " " +
											AppRun.clearText(verse.getString("t")).replace("¶", "").replace("§", "").replace("\n", "") + "\n"
								}
							}
						}
					}
				}
			}
			"scripture_knowhys" -> {
				if (!json.isNull("slug")) {
					// Only the language code "es" picks the other host, and the slug is appended
					// with no separator added.
					val hostLang = if (OptionsService.language == "es") "https://es.content-site.example" else "https://www.content-site.example"
					description = hostLang + json.getString("slug")
					callback(null, description)
					return
				}
			}

			"scripture_bios",
			"scripture_snippets" -> {
				if (!json.isNull("description")) {
					description = json.getString("description")
				}
			}

			"scripture_charts",
			"scripture_images",
			"scripture_videos" -> {
				if (!json.isNull("description_long")) {
					description = json.getString("description_long")
				}
			}

			"commentary_comments",
			"scripture_quotes" -> {
				if (!json.isNull("html")) {
					description = json.getString("html")
				}
			}

			"scripture_speakers" -> {
				if (!json.isNull("info")) {
					description = json.getString("info")
				}
			}
		}

		// Types with no matching field, or not listed above, share the title with an empty
		// description.
		callback(title, description)
	}

	/**
	 * Sends two analytics calls: a select-content event, then a current-screen event. item is
	 * declared nullable, but the !! on required throws if it is null, and item is smart-cast to
	 * non-null afterwards.
	 */
	fun firebaseContentLog(activity: Activity, item: SectionContents?) {
		val type = if (item?.required!!) "required" else "optional"

		val contentBundle = Bundle()
		contentBundle.putString("ITEM_TYPE", type)

		// A detail that fails to parse only drops the author; the author name is cut to 100
		// characters.
		try {
			val detail = JSONObject(item.json_detail_object)
			if (!detail.isNull("author")) {
				val author = detail.getString("author")
				contentBundle.putString("AUTHOR_NAME", author.take(100))
			}
		} catch (e: Exception) {}

		contentBundle.putString("ITEM_REFERRER", "reading_plan")

		// Only the "scripture_" prefix is removed, so "scripture_images" becomes "images" while
		// "commentary_comments", "pgpcinsights_posts" and "evc_evidences" stay whole. That is why
		// the when below also lists those full names.
		val objectType = item.object_type.replace("scripture_", "")
		FirebaseEvent.selectContent(contentBundle, item.id, item.object_title, objectType)


		val contentBundle2 = Bundle()
		contentBundle2.putInt("object_id", item.id)
		contentBundle2.putString("object_name", item.object_title.trim())
		contentBundle2.putString("object_type", objectType)
		contentBundle2.putString("object_referrer", "reading_plan")

		// A type not listed below is logged with an empty screen name and class name.
		var screenName = ""
		var className = ""

		when (objectType) {
			"images" -> {
				screenName = "Image ${item.object_title}"
				className = "Image"
			}
			"videos" -> {
				screenName = "Video ${item.object_title}"
				className = "Video"
			}
			"references" -> {
				screenName = "Reference ${item.scripture_reference}"
				className = "Reference"
			}
			"quotes" -> {
				screenName = "Quote ${item.object_title}"
				className = "Quote"
			}
			"bios" -> {
				screenName = "Bio #${item.object_title}"
				className = "Bio"
			}
			"pgpcinsights", "pgpcinsights_posts" -> {
				screenName = "PgpcInsights #${item.object_id}"
				className = "PgpcInsights"
			}
			"knowhys" -> {
				screenName = "Knowhy #${item.object_id}"
				className = "KnowhyView"
			}
			"commentaries", "commentary_comments" -> {
				screenName = "Commentary ${item.object_title}"
				className = "Commentary"
			}
			"evidences", "evc_evidences" -> {
				screenName = "Evidence #XXXX"
				className = "Evidence"
			}
			"speakers" -> {
				screenName = "Speakers ${item.object_title}"
				className = "Speakers"
			}
			"charts" -> {
				screenName = "Image ${item.object_title}"
				className = "Image"
			}
			"qas" -> {
				screenName = "QA ${item.object_title}"
				className = "QA"
			}
			"snippets" -> {
				screenName = "Snippet ${item.object_title}"
				className = "Snippet"
			}
		}

		FirebaseEvent.currentScreen(activity, screenName, className, contentBundle2)
	}

	/**
	 * Counts only required items across all sections. With 4 required items and 3 completed, the
	 * result is 75.0. Null planSections, empty sections or no required items give 0.0, while a
	 * null sections list throws at the !!.
	 */
	fun calculatePercentageContentCompleted(planSections: PlanSections?): Double {
		var reqCount = 0
		var reqCompleted = 0
		var percentage = 0.0

		planSections?.let {
			val arrSection = it.sections
			if (arrSection?.size!! > 0) {

				for (section in arrSection) {
					for (content in section.content) {
						if (content.required) {
							reqCount++
							if (content.completed) reqCompleted++
						}
					}
				}
			}
		}

		// Multiplying by 100.0 before dividing makes this floating-point division, so 1 of 3 gives
		// 33.33… rather than 0.
		if (reqCount > 0) percentage = (reqCompleted*100.0) / reqCount

		return percentage
	}
}
