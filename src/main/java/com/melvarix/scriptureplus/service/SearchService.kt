/*
 * Runs full-text searches against a remote search API for five kinds of content (verses, media,
 * insights, historical settings and reading plans) and turns each response into a
 * SearchResultGroup of typed model items. Each searchData method checks connectivity and resolves
 * the selected version id on the calling thread. It then runs a blocking Retrofit call inside
 * doAsync and returns either the group or an error through callbacks. searchAllData chains the
 * five calls so that each starts only after the previous one succeeds, and all of them share one
 * list that gathers the non-empty groups. Paging comes from the from and size arguments, and each
 * group records the server total and whether the page held every hit.
 */
package com.melvarix.scriptureplus.service

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Api
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.models.notes.Speaker
import com.melvarix.scriptureplus.models.notes.VideoObj
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.search.SearchResultGroup
import com.melvarix.scriptureplus.models.search.Verse
import android.os.Handler
import android.os.Looper
import io.realm.Realm
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SearchService {

    private val realmInstance: Realm by lazy {
        Realm.getDefaultInstance()
    }

    /**
     * Page size that searchAllData requests from every endpoint, always starting at offset 0.
     */
    val size = 5

    /**
     * Shared failure step for every background block: it prints the throwable's stack trace before
     * onError is posted.
     */
    private val crashLogger = { throwable: Throwable ->
        throwable.printStackTrace()
    }

    fun searchDataChapters(){

    }

    // Runs the searches one after another and collects the non-empty groups
    fun searchAllData(searchText : String,  onSuccess: (ArrayList<SearchResultGroup>) -> Unit,  onError: () -> Unit){
        // One list is shared by all the nested callbacks. Each search starts only inside the
        // previous success callback, so additions happen one at a time in the fixed order verses,
        // media, insights, historical setting, reading plan.
        val groupList = ArrayList<SearchResultGroup>()
        // The results.size check drops groups whose hits were all filtered out by type, not only
        // groups whose response had zero hits.
        searchDataVerses(OptionsService.language, searchText, 0, size, {
            if(it.results.size>0){
                groupList.add(it)
            }
            // When a search finds no connection it calls neither callback, so the chain stops
            // there without reaching onSuccess or onError.
            searchDataMedia(OptionsService.language, searchText, 0, size, {
                if(it.results.size>0){
                    groupList.add(it)
                }

                searchDataInsights(OptionsService.language, searchText, 0, size, {
                    if(it.results.size>0){
                        groupList.add(it)
                }


                    searchDataHistoricalSetting(OptionsService.language, searchText, 0, size, {
                        if(it.results.size>0){
                            groupList.add(it)
                        }

                        searchDataReadingPlan(OptionsService.language, searchText, 0, size, {
                            if(it.results.size>0){
                                groupList.add(it)
                            }

                            // This is reached only after all five requests have succeeded, and the
                            // caller receives between zero and five groups.
                            onSuccess(groupList)

                        },{
                            // Any failure ends the chain through its own error lambda, so onError
                            // runs once and the groups collected so far are never delivered.
                            onError()
                        })


                    },{
                        onError()
                    })


                },{
                    onError()
                })


            },{
                onError()
            })


        },{
            onError()
        })

    }

    /**
     * Searches verse contents through the V1.0 base URL. Unlike the other searches, it turns every
     * hit into a Verse whatever its type field says.
     */
    fun searchDataVerses(lang : String, searchText : String, from: Int,size : Int, onSuccess: (SearchResultGroup) -> Unit,  onError: () -> Unit){
        // Without a connection nothing is scheduled and neither callback is called.
        if (AppRun.verifyInternetConnection()) {

            // This runs on the calling thread before doAsync, so a missing selected book or
            // version id throws a NullPointerException to the caller instead of reaching onError.
            // The version is looked up for OptionsService.language, while the request's language
            // comes from lang.
            val version = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)?.id!!
            // The first lambda receives the throwable raised in the background block, logs it and
            // posts onError to the main looper.
            doAsync({
                crashLogger(it)
                Handler(Looper.getMainLooper()).post { onError() }
            }) {
                // execute() blocks until the response arrives, which is why the request runs
                // inside doAsync. A new Retrofit instance is built on each call, wrapping the
                // shared HTTP client.
                val responseRequest: Response<JsonElement> = Retrofit.Builder()
                    .client(SingletonHttpClient.getInstance()!!)
                    .baseUrl("https://api.search-service.example/api/V1.0/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api::class.java)
                    .searchTextVerses(AppRun.headers, version, lang, "contents", searchText, from,size)
                    .execute()

                // A non-2xx status goes to onError. A successful response whose body is not a JSON
                // object fails the cast below and throws inside the background block instead.
                if (responseRequest.isSuccessful) {
                    val js = responseRequest.body() as JsonObject
                    val searchResultGroup = SearchResultGroup()

                    // name and type are fixed for each method, so the group's type value is one of
                    // verses, medias, insights, historicalSetting or readingPlan.
                    searchResultGroup.name = "Scriptures"
                    searchResultGroup.type = "verses"

                    // Without a hits array the group is still delivered, with no results and with
                    // total and no_more_result left at the SearchResultGroup defaults.
                    if (js.has("hits") && js["hits"].asJsonArray!=null){
                        searchResultGroup.total = js["total"].asInt
                        // no_more_result is set when the page already holds every match. For
                        // example, total 3 with 3 hits sets it, while total 12 with a page of 5
                        // hits leaves it unset.
                        if(searchResultGroup.total==js["hits"].asJsonArray.size() ){
                            searchResultGroup.no_more_result = true
                        }
                        for ( jsArray in js["hits"].asJsonArray){
                            // Verse is built from the whole hit object, while every other model in
                            // this service is built from the hit's data field.
                            val item = Verse(jsArray.asJsonObject)
                            item.search_text = jsArray.asJsonObject["text"].asString
                            item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                            searchResultGroup.results.add(item)
                        }
                    }
                    uiThread {
                        onSuccess(searchResultGroup)
                    }
                } else {
                    uiThread {
                        onError()
                    }
                }
            }

        }

    }

    /**
     * Searches media through the V1.1 base URL and maps each hit by the first entry of its type
     * array. Hits of any type other than images, charts and video are skipped.
     */
    fun searchDataMedia(lang : String, searchText : String, from: Int, size : Int, onSuccess: (SearchResultGroup) -> Unit,  onError: () -> Unit){
        if (AppRun.verifyInternetConnection()) {

            // Carries the same calling-thread precondition on the selected book and version as the
            // verse search.
            val version = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)?.id!!
            doAsync({
                crashLogger(it)
                Handler(Looper.getMainLooper()).post { onError() }
            }) {
                val responseRequest: Response<JsonElement> = Retrofit.Builder()
                    .client(SingletonHttpClient.getInstance()!!)
                    .baseUrl("https://api.search-service.example/api/V1.1/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api::class.java)
                    .searchMediaContents(AppRun.headers, version, lang, "contents", searchText, from,size)
                    .execute()

                if (responseRequest.isSuccessful) {
                    val js = responseRequest.body() as JsonObject
                    val searchResultGroup = SearchResultGroup()

                    searchResultGroup.name = "Media"
                    searchResultGroup.type = "medias"

                    if (js.has("hits") && js["hits"].asJsonArray!=null){

                        searchResultGroup.total = js["total"].asInt

                        if(searchResultGroup.total==js["hits"].asJsonArray.size()){
                            searchResultGroup.no_more_result = true
                        }

                        for (jsArray in js["hits"].asJsonArray) {
                            // Only the first element of the type array decides the model class.
                            // Later entries are ignored.
                            when(jsArray.asJsonObject["type"].asJsonArray[0].asString){
                                "images" -> {
                                    // The Gson data object is serialised again and parsed as an
                                    // org.json JSONObject because the model constructors take that
                                    // type. Images and charts share MediaImage and differ only in
                                    // the kind string passed to it.
                                    val item = MediaImage(JSONObject(jsArray.asJsonObject["data"].toString()),"image", "full_data");
                                    item.search_text = jsArray.asJsonObject["text"].asString
                                    item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                    searchResultGroup.results.add(item)
                                }
                                "charts" -> {
                                    val item = MediaImage(JSONObject(jsArray.asJsonObject["data"].toString()),"chart", "full_data");
                                    item.search_text = jsArray.asJsonObject["text"].asString
                                    item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                    searchResultGroup.results.add(item)
                                }
                                "video" -> {
                                    // The try covers video hits only. A missing data object or
                                    // youtube_url key throws here, the hit is skipped and the loop
                                    // moves on to the next hit.
                                    try {
                                        // Videos whose youtube_url is JSON null are left out of
                                        // the results.
                                        if (!jsArray.asJsonObject["data"].asJsonObject["youtube_url"].isJsonNull){
                                            val item = VideoObj(JSONObject(jsArray.asJsonObject["data"].toString()), "full_data");
                                            item.search_text = jsArray.asJsonObject["text"].asString
                                            item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                            searchResultGroup.results.add(item)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                }
                            }
                        }
                    }
                    // Success is delivered even when every hit was filtered out and results is
                    // empty.
                    uiThread {
                        onSuccess(searchResultGroup)
                    }
                } else {
                    uiThread {
                        onError()
                    }
                }
            }

        }

    }

    /**
     * Searches insights through V1.1, mapping qa, knowhys, pgpcinsight and quote hits to their
     * note models and dropping every other type. Unlike the video case in the media search, an
     * exception while building an item is not caught here and ends the whole request.
     */
    fun searchDataInsights(lang : String, searchText : String, from: Int, size : Int, onSuccess: (SearchResultGroup) -> Unit,  onError: () -> Unit){
        if (AppRun.verifyInternetConnection()) {

            val version = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)?.id!!
            doAsync({
                crashLogger(it)
                Handler(Looper.getMainLooper()).post { onError() }
            }) {
                val responseRequest: Response<JsonElement> = Retrofit.Builder()
                    .client(SingletonHttpClient.getInstance()!!)
                    .baseUrl("https://api.search-service.example/api/V1.1/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api::class.java)
                    .searchInsightsContents(AppRun.headers, version, lang, "contents", searchText, from,size)
                    .execute()

                if (responseRequest.isSuccessful) {
                    val js = responseRequest.body() as JsonObject
                    val searchResultGroup = SearchResultGroup()

                    searchResultGroup.name = "Insights"
                    searchResultGroup.type = "insights"

                    if (js.has("hits") && js["hits"].asJsonArray!=null){

                        // total counts every server match, so it can exceed results.size once hits
                        // of unmapped types are dropped.
                        searchResultGroup.total = js["total"].asInt

                        if(searchResultGroup.total==js["hits"].asJsonArray.size()){
                            searchResultGroup.no_more_result = true
                        }

                        for (jsArray in js["hits"].asJsonArray) {

                            when(jsArray.asJsonObject["type"].asJsonArray[0].asString){
                                "qa" -> {
                                    val item = QA(JSONObject(jsArray.asJsonObject["data"].toString()), "full_data");
                                    item.search_text = jsArray.asJsonObject["text"].asString
                                    item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                    searchResultGroup.results.add(item)
                                }
                                "knowhys" -> {
                                    val item = KnoWhy(JSONObject(jsArray.asJsonObject["data"].toString()), "full_data");
                                    item.search_text = jsArray.asJsonObject["text"].asString
                                    item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                    searchResultGroup.results.add(item)
                                }
                                "pgpcinsight" -> {
                                    val item = PGPinsightPost(JSONObject(jsArray.asJsonObject["data"].toString()), "full_data");
                                    item.search_text = jsArray.asJsonObject["text"].asString
                                    item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                    searchResultGroup.results.add(item)
                                }
                                "quote" -> {
                                    val item = Quote(JSONObject(jsArray.asJsonObject["data"].toString()), "full_data");
                                    item.search_text = jsArray.asJsonObject["text"].asString
                                    item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                    searchResultGroup.results.add(item)
                                }
                            }
                        }
                    }
                    // The callback receives whatever items were built. Callers such as
                    // searchAllData decide what to do with an empty group.
                    uiThread {
                        onSuccess(searchResultGroup)
                    }
                } else {
                    uiThread {
                        onError()
                    }
                }
            }

        }

    }

    /**
     * Searches historical setting content. geo_location, cities, sites and rooms hits all become
     * GeoLocation items, and speaker hits become Speaker items.
     */
    fun searchDataHistoricalSetting(lang : String, searchText : String, from: Int, size : Int, onSuccess: (SearchResultGroup) -> Unit,  onError: () -> Unit){
        if (AppRun.verifyInternetConnection()) {

            val version = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)?.id!!
            doAsync({
                crashLogger(it)
                Handler(Looper.getMainLooper()).post { onError() }
            }) {
                val responseRequest: Response<JsonElement> = Retrofit.Builder()
                    .client(SingletonHttpClient.getInstance()!!)
                    .baseUrl("https://api.search-service.example/api/V1.1/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api::class.java)
                    .searchHistoricalSettingContents(AppRun.headers, version, lang, "contents", searchText, from,size)
                    .execute()

                if (responseRequest.isSuccessful) {
                    val js = responseRequest.body() as JsonObject
                    val searchResultGroup = SearchResultGroup()

                    searchResultGroup.name = "HistoricalSetting"
                    searchResultGroup.type = "historicalSetting"

                    if (js.has("hits") && js["hits"].asJsonArray!=null){

                        searchResultGroup.total = js["total"].asInt

                        if(searchResultGroup.total==js["hits"].asJsonArray.size()){
                            searchResultGroup.no_more_result = true
                        }

                        for (jsArray in js["hits"].asJsonArray) {
                            // Several server types share one case, so the resulting GeoLocation
                            // items do not record which of the four types they came from.
                            when(jsArray.asJsonObject["type"].asJsonArray[0].asString){
                                "geo_location", "cities", "sites","rooms" -> {
                                    val item = GeoLocation(JSONObject(jsArray.asJsonObject["data"].toString()), "full_data");
                                    item.search_text = jsArray.asJsonObject["text"].asString
                                    item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                    searchResultGroup.results.add(item)
                                }
                                "speaker" -> {
                                    val item = Speaker(JSONObject(jsArray.asJsonObject["data"].toString()), "full_data");
                                    item.search_text = jsArray.asJsonObject["text"].asString
                                    item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                    searchResultGroup.results.add(item)
                                }
                            }
                        }
                    }
                    uiThread {
                        onSuccess(searchResultGroup)
                    }
                } else {
                    uiThread {
                        onError()
                    }
                }
            }

        }

    }

    /**
     * Searches reading plans and keeps only reading_plan hits. Plan is built from the data object
     * alone, without the full_data argument the other models receive.
     */
    fun searchDataReadingPlan(lang : String, searchText : String, from: Int,size : Int, onSuccess: (SearchResultGroup) -> Unit,  onError: () -> Unit){
        if (AppRun.verifyInternetConnection()) {

            val version = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)?.id!!
            doAsync({
                crashLogger(it)
                Handler(Looper.getMainLooper()).post { onError() }
            }) {
                val responseRequest: Response<JsonElement> = Retrofit.Builder()
                    .client(SingletonHttpClient.getInstance()!!)
                    .baseUrl("https://api.search-service.example/api/V1.1/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api::class.java)
                    .searchReadingPlansContents(AppRun.headers, version, lang, "contents", searchText, from,size)
                    .execute()

                if (responseRequest.isSuccessful) {
                    val js = responseRequest.body() as JsonObject
                    val searchResultGroup = SearchResultGroup()

                    searchResultGroup.name = "ReadingPlan"
                    searchResultGroup.type = "readingPlan"

                    if (js.has("hits") && js["hits"].asJsonArray!=null){

                        // As in the other searches, total keeps the server's count even when hits
                        // of other types are skipped below.
                        searchResultGroup.total = js["total"].asInt

                        if(searchResultGroup.total==js["hits"].asJsonArray.size()){
                            searchResultGroup.no_more_result = true
                        }

                        for (jsArray in js["hits"].asJsonArray            ) {
                            when(jsArray.asJsonObject["type"].asJsonArray[0].asString){
                                "reading_plan"-> {
                                    val item = Plan(JSONObject(jsArray.asJsonObject["data"].toString()));
                                    item.search_text = jsArray.asJsonObject["text"].asString
                                    item.number_of_occurrences = jsArray.asJsonObject["total_occurences"].asInt
                                    searchResultGroup.results.add(item)
                                }
                            }
                        }
                    }
                    // For this last search in the searchAllData chain, the callback is what leads
                    // on to onSuccess.
                    uiThread {
                        onSuccess(searchResultGroup)
                    }
                } else {
                    uiThread {
                        onError()
                    }
                }
            }

        }

    }




}
