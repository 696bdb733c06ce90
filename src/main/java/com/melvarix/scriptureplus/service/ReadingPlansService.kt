/*
 * Wraps the app's reading-plan web calls behind one singleton: it lists plans, fetches plan
 * sections and section contents, saves completions and ratings, deletes a user's plan and changes
 * its start date. Every method follows the same path. It checks connectivity, then runs a blocking
 * Retrofit call inside doAsync with crashLogger as the failure handler. It then delivers the
 * result to onSuccess or onError through uiThread. Only getPlans reports being offline; the other
 * methods silently do nothing in that case, so no callback runs.
 */
package com.melvarix.scriptureplus.service

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Api
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.reading_plan.PlanSections
import io.realm.Realm
import org.json.JSONObject
import java.io.IOException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ReadingPlansService {

    /**
     * Failure handler given to every doAsync block; it only prints the stack trace and calls
     * neither callback, so any exception thrown inside a block leaves the caller with no result.
     */
    private val crashLogger: (Throwable) -> Unit = { it.printStackTrace() }

    private val realmInstance by lazy {
        Realm.getDefaultInstance()
    }

    /**
     * Fetches the topical plan list from the V1.3 API path. It reports offline and transport
     * failures with the networkError string and non-2xx responses with genericError.
     */
    fun getPlans(onSuccess: (ArrayList<Plan>) -> Unit, onError: (String) -> Unit) {
        // When offline, onError runs at once on the caller's thread, not through uiThread as the
        // asynchronous paths do.
        if (AppRun.verifyInternetConnection()) {
            doAsync({ crashLogger(it) }) {
                // A new Retrofit instance is built per call but shares the singleton HTTP client;
                // the !! throws inside doAsync if that client is null, which ends up in
                // crashLogger.
                val retrofit = Retrofit.Builder()
                    .client(SingletonHttpClient.instance!!)
                    .baseUrl("https://api.bible-reader.example/api/V1.3/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                // English is requested with an empty language
                val language = if (OptionsService.language != "en") OptionsService.language else ""
                // Only this method catches IOException from execute(); returning from the doAsync
                // lambda stops processing after onError is posted.
                val response = try {
                    retrofit.create(Api::class.java).plansTopical(AppRun.headers, language).execute()
                } catch (e: IOException) {
                    crashLogger(e)
                    uiThread {
                        onError(Application.instance.resources.getString(R.string.networkError))
                    }
                    return@doAsync
                }
                if (response.isSuccessful) {
                    // The body is cast to a Gson JsonArray, and each element is re-serialized and
                    // parsed into an org.json JSONObject because Plan is built from that type. For
                    // example, a three-element array yields three Plans in the same order.
                    val jsonArray = response.body() as JsonArray
                    val plans = ArrayList<Plan>()
                    val size = jsonArray.size()
                    for (item in 0 until size)
                        plans.add(Plan(JSONObject(jsonArray[item].toString())))
                    uiThread {
                        onSuccess(plans)
                    }
                } else {
                    uiThread {
                        onError(Application.instance.resources.getString(R.string.genericError))
                    }
                }
            }
        } else {
            onError(Application.instance.resources.getString(R.string.networkError))
        }
    }

    /**
     * Posts a completion body for plan idPlan to the V1.0 path. Success needs both a 2xx status
     * and a true "saved" field in the reply.
     */
    fun setCompletions(idPlan: Int, body: JsonObject, onSuccess: () -> Unit, onError: () -> Unit) {
        if (AppRun.verifyInternetConnection()) {
            doAsync({ crashLogger(it) }) {
                val retrofit = Retrofit.Builder()
                        .client(SingletonHttpClient.instance!!)
                        .baseUrl("https://api.bible-reader.example/api/V1.0/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                // Unlike getPlans, an IOException here is not caught, so it goes to crashLogger
                // and neither callback fires.
                val response = retrofit.create(Api::class.java).plansContentsCompletion(AppRun.headers, idPlan, body).execute()
                if (response.isSuccessful) {
                    val jsonObject = response.body() as JsonObject
                    // A reply of {"saved": false} takes the onError branch. A reply without
                    // "saved" makes get() return null, so asBoolean throws into crashLogger.
                    if (jsonObject.get("saved").asBoolean)
                        uiThread {
                            onSuccess()
                        }
                    else uiThread {
                        onError()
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
     * Sends the rating for plan idPlan and uses the same success test as setCompletions: a 2xx
     * status plus "saved" being true.
     */
    fun setRating(idPlan: Int, rating:Int, onSuccess: () -> Unit, onError: () -> Unit) {
        if (AppRun.verifyInternetConnection()) {
            doAsync({ crashLogger(it) }) {
                val retrofit = Retrofit.Builder()
                        .client(SingletonHttpClient.instance!!)
                        .baseUrl("https://api.bible-reader.example/api/V1.0/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                // The request body is built here as {"rating": n}; for rating 4 it is
                // {"rating":4}.
                val body = JsonObject()
                body.addProperty("rating",rating)
                val response = retrofit.create(Api::class.java).plansRating(AppRun.headers, idPlan, body).execute()
                if (response.isSuccessful) {
                    val jsonObject = response.body() as JsonObject
                    if (jsonObject.get("saved").asBoolean)
                        uiThread {
                            onSuccess()
                        }
                    else uiThread {
                        onError()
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
     * Loads a plan's sections from the V1.1 path in the user's language. An "es" setting is sent
     * as "es", while "en" is sent as an empty string.
     */
    fun getSections(idPlan:Int,onSuccess: (PlanSections) -> Unit, onError: () -> Unit) {
        if (AppRun.verifyInternetConnection()) {
            doAsync({ crashLogger(it) }) {
                val retrofit = Retrofit.Builder()
                    .client(SingletonHttpClient.instance!!)
                    .baseUrl("https://api.bible-reader.example/api/V1.1/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                // English is requested with an empty language
                val language = if (OptionsService.language != "en") OptionsService.language else ""
                val response = retrofit.create(Api::class.java).plansSections(AppRun.headers, idPlan ,language).execute()
                if (response.isSuccessful) {
                    val jsonObject = response.body() as JsonObject
                    // The Gson body is turned into text and parsed again as an org.json
                    // JSONObject, because PlanSections is built from that type.
                    val contents = PlanSections(JSONObject(jsonObject.toString()))
                    uiThread {
                        onSuccess(contents)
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
     * Returns the raw Gson JsonObject for one section of one plan and leaves all parsing to the
     * caller.
     */
    fun getSectionsContents(idPlan:Int,idSection:Int,onSuccess: (JsonObject) -> Unit, onError: () -> Unit){
        if (AppRun.verifyInternetConnection()) {
            doAsync({ crashLogger(it) }) {
                val retrofit = Retrofit.Builder()
                    .client(SingletonHttpClient.instance!!)
                    .baseUrl("https://api.bible-reader.example/api/V1.0/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                // English is requested with an empty language
                val language = if (OptionsService.language != "en") OptionsService.language else ""
                val response = retrofit.create(Api::class.java).plansSectionsContents(AppRun.headers, idPlan ,idSection,language).execute()
                if (response.isSuccessful) {
                    val jsonObject = response.body() as JsonObject
                    uiThread {
                        onSuccess(jsonObject)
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
     * Removes the user's enrolment in plan idPlan. Any 2xx status counts as success, and the
     * response body is not read.
     */
    fun deletePlanUser(idPlan: Int,onSuccess: () -> Unit, onError: () -> Unit){
        if (AppRun.verifyInternetConnection()) {
            doAsync({ crashLogger(it) }) {
                val retrofit = Retrofit.Builder()
                    .client(SingletonHttpClient.instance!!)
                    .baseUrl("https://api.bible-reader.example/api/V1.0/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                val response = retrofit.create(Api::class.java).planUserDelete(AppRun.headers, idPlan).execute()
                if (response.isSuccessful) {

                    uiThread {
                        onSuccess()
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
     * Sends start_at unchanged in a {"start_at": ...} body; no format is checked here, so the
     * server decides whether the value is valid.
     */
    fun updateStartDate(idPlan: Int,start_at: String,onSuccess: () -> Unit, onError: () -> Unit){
        if (AppRun.verifyInternetConnection()) {
            doAsync({ crashLogger(it) }) {
                val retrofit = Retrofit.Builder()
                    .client(SingletonHttpClient.instance!!)
                    .baseUrl("https://api.bible-reader.example/api/V1.0/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                val body = JsonObject()
                body.addProperty("start_at", start_at)
                val response = retrofit.create(Api::class.java).planUserUpdateStartDate(AppRun.headers, idPlan,body).execute()
                if (response.isSuccessful) {
                    val jsonObject = response.body() as JsonObject
                    // As in setCompletions, a false "saved" goes to onError, and a missing one
                    // throws into crashLogger.
                    if (jsonObject.get("saved").asBoolean)
                        uiThread {
                            onSuccess()
                        }
                    else uiThread {
                        onError()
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
