/*
 * Fetches the news wizard list from the remote API and stores each item that is not already known
 * into Realm, then hands the newly stored items to the caller. wizardItemsNotShown checks a
 * version preference and calls getDataWizard, which runs the HTTP request on a background worker
 * and posts the JSON back to the UI thread. The JSON is processed there, and the check time and
 * version are recorded so later calls go straight to onNothingToDo. deleteNewsFromId removes
 * stored items by id, and both public methods share one lazily opened default Realm instance.
 */
package com.melvarix.scriptureplus.service

import com.google.gson.JsonObject
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Api
import com.melvarix.scriptureplus.models.NewsWizzard
import io.realm.Realm
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NewsService {
    /**
     * Opened on first use by whichever thread touches it first, then reused by every transaction
     * in this object.
     */
    private val realmInstance by lazy{
        Realm.getDefaultInstance()
    }

    private val crashLogger: (Throwable) -> Unit = {
        it.printStackTrace()
    }

    fun wizardItemsNotShown(onSuccess: (ArrayList<NewsWizzard>) -> Unit, onError: () -> Unit, onNothingToDo: () -> Unit){
        val registeredVersion = AppRun.getPreferenceInt("lastVersionCheckNews")
        // The fetch runs only while the stored value is missing or below 180; a stored 180, for
        // example, goes straight to onNothingToDo with no network work.
        if(registeredVersion == null || registeredVersion < 180){
            getDataWizard({
                if(it.has("wizzard")) {
                    val wizzardArray = it.getAsJsonArray("wizzard")
                    val myNewsWizzard = AppStatusService.appStatus.newsWizzard
                    val newsWizzard = ArrayList<NewsWizzard>()
                    // For each incoming element, the already-known items are scanned linearly, and
                    // the element is stored only when no known item has its id.
                    wizzardArray.forEach {item ->
                        var contains = false
                        myNewsWizzard.forEach {
                            if(it.id == item.asJsonObject.get("id").asInt){
                                contains = true
                            }
                        }
                        if(contains == false){
                            // Each new item gets its own transaction, and the managed object
                            // created inside it is what goes into the list passed to onSuccess.
                            realmInstance.executeTransaction{ transactionRealm ->
                                val realm = transactionRealm.createObject(NewsWizzard::class.java)
                                realm.id = item.asJsonObject.get("id").asInt
                                // Missing or JSON-null fields become empty strings, so these four
                                // fields are never stored as null; id is read without any such
                                // check.
                                realm.title = if(item.asJsonObject.has("ti") && item.asJsonObject.get("ti").isJsonNull == false) item.asJsonObject.get("ti").asString else ""
                                realm.description = if(item.asJsonObject.has("d") && item.asJsonObject.get("d").isJsonNull == false) item.asJsonObject.get("d").asString else ""
                                realm.image_url = if(item.asJsonObject.has("iu") && item.asJsonObject.get("iu").isJsonNull == false) item.asJsonObject.get("iu").asString else ""
                                realm.video_youtube_url = if(item.asJsonObject.has("yu") && item.asJsonObject.get("yu").isJsonNull == false) item.asJsonObject.get("yu").asString else ""
                                newsWizzard.add(realm)
                            }

                        }
                    }
                    // Stored as epoch seconds truncated to Int.
                    AppRun.setPreferenceInt("lastCheckNews", (System.currentTimeMillis() / 1000).toInt())
                    // Writing 180 makes the version check above fail on every later call.
                    AppRun.setPreferenceInt("lastVersionCheckNews", 180)
                    onSuccess.invoke(newsWizzard)
                } else {
                    // A body without a wizzard key counts as an error and leaves both preferences
                    // unchanged, so the next call fetches again.
                    onError.invoke()
                }
            },{ onError.invoke() })
        }else{
            onNothingToDo.invoke()
        }
    }

    fun deleteNewsFromId(id: Int){
        // Deletes every stored item with this id, duplicates included; an unknown id deletes
        // nothing.
        realmInstance.executeTransaction {
            realmInstance.where(NewsWizzard::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
        }
    }

    /**
     * With no connection this returns without calling either callback. Exceptions thrown on the
     * worker go to crashLogger and then to onError.
     */
    private fun getDataWizard(onSuccess: (JsonObject) -> Unit, onError: () -> Unit){
        if(AppRun.verifyInternetConnection()){
            doAsync(exceptionHandler = { crashLogger(it); uiThread { onError.invoke() } }){
                val retrofit = Retrofit.Builder()
                        .client(SingletonHttpClient.instance!!)
                        .baseUrl("https://api.bible-reader.example/api/V1.0/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                // For example, en is sent as an empty string while any other code is passed
                // through unchanged.
                val language = OptionsService.language.let { if(it == "en") "" else it }
                val response = retrofit.create(Api::class.java).news(AppRun.headers, "Android", language).execute()
                if(response.isSuccessful){
                    val r = response.body() as JsonObject
                    uiThread {
                        onSuccess.invoke(r)
                    }
                } else {
                    uiThread {
                        onError.invoke()
                    }
                }
            }
        }
    }
}
