/*
 * Turns reading activity into analytics events and runs each one on a background task through
 * doAsync, passing crashLogger as the handler. The verse method records a verse selection and then
 * the current screen. The list methods turn each content object into a Bundle holding "item_id"
 * and "item_name", each cut to 100 characters, and send all of them in one
 * FirebaseEvent.selectItem call with a content type and a list name. Every event is built inside a
 * try block, so a bad cast, a null list or a failing analytics call drops that whole event and
 * does not reach the caller. The object holds no mutable state, and its methods can be called in
 * any order.
 */
package com.melvarix.scriptureplus.service

import android.app.Activity
import android.os.Bundle
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.models.notes.AbstractContent
import com.melvarix.scriptureplus.models.notes.Audience
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.models.notes.Evidence
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.Location
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.models.notes.Speaker
import com.melvarix.scriptureplus.models.notes.TimeLine
import com.melvarix.scriptureplus.models.notes.VideoObj

object LogService {
    /**
     * Shared by every doAsync call in this object. Each block below catches Exception itself, so
     * only Throwables outside Exception, such as Errors, are left for this handler to print.
     */
    private val crashLogger: (Throwable) -> Unit ={
        it.printStackTrace()
    }

    /**
     * Returns at once. The lambda keeps the activity and the arguments and uses them when the
     * background task runs.
     */
    fun verseFirebaseAsync(activity: Activity,title:String,verseId:Int,chapterNumber:Int,bookName:String,versionName:String,volumeName:String,verseRef:String){

        doAsync(this,crashLogger) {

            try {
                // This call and the screen call share one try block, so if selectVerse throws, the
                // currentScreen event is not sent either.
                FirebaseEvent.selectVerse(
                    title,
                    verseId,
                    chapterNumber,
                    bookName,
                    versionName,
                    volumeName,
                    verseRef
                )
                // The screen name adds the title to a fixed prefix. A title of "Alma 32" gives
                // "Scripture Infinite Scroll - Alma 32".
                FirebaseEvent.currentScreen(activity, "Scripture Infinite Scroll - $title", "ScriptureInfiniteScroll", null)
            }catch (ex:Exception){
                // analytics failures are ignored
            }
        }
    }

    /**
     * Every element must be a VideoObj. An element of another type causes a ClassCastException,
     * and a null element fails at the !! below. Either one is caught, so no event is sent for the
     * whole list. An empty list still sends selectItem with an empty array.
     */
    fun videoFirebaseAsync(videos:ArrayList<AbstractContent>){
        doAsync(this,crashLogger) {
            try {
                val videoList = ArrayList<Bundle?>()
                var ctr = 0
                while (ctr < videos.size) {
                    // The nullable cast lets a null element pass, so the null is only found at the
                    // !! on the next use.
                    val videoObj = videos[ctr] as VideoObj?
                    val vidBundle = Bundle()
                    // take(100) keeps at most the first 100 characters. An id of 42 becomes "42",
                    // and a 150-character title keeps only its first 100.
                    vidBundle.putString("item_id", videoObj!!.id.toString().take(100))
                    vidBundle.putString("item_name", videoObj!!.title.take(100))
                    videoList.add(vidBundle)
                    ctr++
                }
                // The bundles go out in list order as a single array, all tagged with the content
                // type "video".
                FirebaseEvent.selectItem(videoList.toTypedArray(),
                    "video",
                    "List of video"
                )
            }catch (ex:Exception){
                // analytics failures are ignored
            }
        }
    }

    /**
     * Follows the same steps as the video method, but each element must be a MediaImage and the
     * type is "image".
     */
    fun imageFirebaseAsync(images:ArrayList<AbstractContent>){
        doAsync(this,crashLogger) {
            try {
                val imageList = ArrayList<Bundle?>()
                var ctr = 0
                while (ctr < images.size) {
                    val imageObj = images.get(ctr) as MediaImage?
                    val imgBundle = Bundle()
                    imgBundle.putString("item_id", imageObj!!.id.toString().take(100))
                    imgBundle.putString("item_name", imageObj!!.title.take(100))
                    imageList.add(imgBundle)
                    ctr++
                }
                FirebaseEvent.selectItem(imageList.toTypedArray(),
                    "image",
                    "List of image"
                )
            }catch (ex:Exception){
                // analytics failures are ignored
            }
        }
    }


    /**
     * All six lists must be non-null. The first null one fails its !! and the catch drops the
     * event, so bundles already built for earlier lists are never sent. The bundles are added in a
     * fixed order that differs from the parameter order: evidences, knoWhys, commentaries, quotes,
     * qas, then pgpInsightPost.
     */
    fun insightsFirebaseAsync(
        knoWhys:ArrayList<AbstractContent>?,
        commentaries:ArrayList<AbstractContent>?,
        quotes:ArrayList<AbstractContent>?,
        qas:ArrayList<AbstractContent>?,
        pgpInsightPost:ArrayList<AbstractContent>?,
        evidences:ArrayList<AbstractContent>?
    ){
        doAsync(this,crashLogger) {
            try {
                val insightsList = ArrayList<Bundle?>()
                var ctr = 0
                // The size check only skips an empty list, because its loop would not run anyway.
                // The !! in front of it is what rejects a null list.
                if (evidences!!.size > 0) {
                    // The counter is reset before each category because one variable is reused for
                    // every loop.
                    ctr = 0
                    while (ctr < evidences.size) {
                        val evidenceObj = evidences[ctr] as Evidence?
                        val evidenceBundle = Bundle()
                        evidenceBundle.putString(
                            "item_id",
                            evidenceObj!!.id.toString().take(100)
                        )
                        evidenceBundle.putString("item_name", evidenceObj!!.title.take(100))
                        insightsList.add(evidenceBundle)
                        ctr++
                    }
                }
                if (knoWhys!!.size > 0) {
                    ctr = 0
                    while (ctr < knoWhys.size) {
                        // A list that holds other content types fails this cast, which drops the
                        // whole insights event and not just this category.
                        val knowhysObj = knoWhys[ctr] as KnoWhy?
                        val knowhyBundle = Bundle()
                        knowhyBundle.putString("item_id", knowhysObj!!.id.toString().take(100))
                        knowhyBundle.putString("item_name", knowhysObj!!.title.take(100))
                        insightsList.add(knowhyBundle)
                        ctr++
                    }
                }
                if (commentaries!!.size > 0) {
                    ctr = 0
                    while (ctr < commentaries.size) {
                        val commentaryObj = commentaries[ctr] as Commentary?
                        val commentaryBundle = Bundle()
                        commentaryBundle.putString(
                            "item_id",
                            commentaryObj!!.id.toString().take(100)
                        )
                        commentaryBundle.putString("item_name", commentaryObj!!.title.take(100))
                        insightsList.add(commentaryBundle)
                        ctr++
                    }
                }
                if (quotes!!.size > 0) {
                    ctr = 0
                    while (ctr < quotes.size) {
                        val quoteObj = quotes[ctr] as Quote?
                        val quoteBundle = Bundle()
                        quoteBundle.putString("item_id", quoteObj!!.id.toString().take(100))
                        quoteBundle.putString("item_name", quoteObj!!.title.take(100))
                        insightsList.add(quoteBundle)
                        ctr++
                    }
                }
                if (qas!!.size > 0) {
                    ctr = 0
                    while (ctr < qas.size) {
                        val qnaObj = qas[ctr] as QA?
                        val qnaBundle = Bundle()
                        qnaBundle.putString("item_id", qnaObj!!.id.toString().take(100))
                        // QA items have their question, not a title, recorded as item_name. It is
                        // still cut to 100 characters.
                        qnaBundle.putString("item_name", qnaObj!!.question.take(100))
                        insightsList.add(qnaBundle)
                        ctr++
                    }
                }
                if (pgpInsightPost!!.size > 0) {
                    ctr = 0
                    while (ctr < pgpInsightPost.size) {
                        val pgpObj = pgpInsightPost[ctr] as PGPinsightPost?
                        val pgpBundle = Bundle()
                        pgpBundle.putString("item_id", pgpObj!!.id.toString().take(100))
                        pgpBundle.putString("item_name", pgpObj!!.title.take(100))
                        insightsList.add(pgpBundle)
                        ctr++
                    }
                }
                // Items from every category go into one mixed array, so the event records only the
                // type "insights" and does not say which category each item came from.
                FirebaseEvent.selectItem(insightsList.toTypedArray(),
                    "insights",
                    "List of insights"
                )
            }catch (ex:Exception){
                // analytics failures are ignored
            }
        }
    }

    /**
     * Has the same all-or-nothing rules as the insights method. The order is speakers, location,
     * timeline, audience, then geo_location. Each item records its name as item_name.
     */
    fun historicalFirebaseAsync(
        speakers:ArrayList<AbstractContent>?,
        location:ArrayList<AbstractContent>?,
        timeline:ArrayList<AbstractContent>?,
        audience:ArrayList<AbstractContent>?,
        geo_location:ArrayList<AbstractContent>?
    ){
        doAsync(this,crashLogger) {
            try {
                val historicalList = ArrayList<Bundle?>()
                var ctr = 0
                if (speakers!!.size > 0) {
                    ctr = 0
                    while (ctr < speakers.size) {
                        val speakerObj = speakers[ctr] as Speaker?
                        val speakerBundle = Bundle()
                        speakerBundle.putString("item_id", speakerObj!!.id.toString().take(100))
                        speakerBundle.putString("item_name", speakerObj!!.name.take(100))
                        historicalList.add(speakerBundle)
                        ctr++
                    }
                }
                if (location!!.size > 0) {
                    ctr = 0
                    while (ctr < location.size) {
                        val locationObj = location!![ctr] as Location?
                        val locationBundle = Bundle()
                        locationBundle.putString("item_id", locationObj!!.id.toString().take(100))
                        locationBundle.putString("item_name", locationObj!!.name.take(100))
                        historicalList.add(locationBundle)
                        ctr++
                    }
                }
                if (timeline!!.size > 0) {
                    ctr = 0
                    while (ctr < timeline.size) {
                        // If an element is not a TimeLine, the cast throws here. This discards the
                        // speaker and location bundles already collected.
                        val timelineObj = timeline!![ctr] as TimeLine?
                        val timelineBundle = Bundle()
                        timelineBundle.putString("item_id", timelineObj!!.id.toString().take(100))
                        timelineBundle.putString("item_name", timelineObj!!.name.take(100))
                        historicalList.add(timelineBundle)
                        ctr++
                    }
                }
                if (audience!!.size > 0) {
                    ctr = 0
                    while (ctr < audience.size) {
                        val audienceObj = audience!![ctr] as Audience?
                        val audienceBundle = Bundle()
                        audienceBundle.putString("item_id", audienceObj!!.id.toString().take(100))
                        audienceBundle.putString("item_name", audienceObj!!.name.take(100))
                        historicalList.add(audienceBundle)
                        ctr++
                    }
                }
                // The geo_location list is checked last. A null here still drops every bundle
                // built above it.
                if (geo_location!!.size > 0) {
                    ctr = 0
                    while (ctr < geo_location.size) {
                        val geotaggingObj = geo_location!![ctr] as GeoLocation?
                        val geotaggingBundle = Bundle()
                        geotaggingBundle.putString(
                            "item_id",
                            geotaggingObj!!.id.toString().take(100)
                        )
                        geotaggingBundle.putString("item_name", geotaggingObj!!.name.take(100))
                        historicalList.add(geotaggingBundle)
                        ctr++
                    }
                }
                // Sent only when all five lists are non-null and every element has the expected
                // type.
                FirebaseEvent.selectItem(historicalList.toTypedArray(),
                    "historical",
                    "List of historical"
                )
            }catch (ex: java.lang.Exception){
                // analytics failures are ignored
            }
        }
    }
}
