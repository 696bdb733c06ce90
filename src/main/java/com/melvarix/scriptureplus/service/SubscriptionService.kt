/*
 * Keeps the user's subscription settings in step between a remote auth API and the local Realm
 * database. getAllSubscription fetches the server list on a background thread, then on the UI
 * thread replaces the stored Subscription rows and passes the raw array to the caller. save posts
 * one change and, once the server confirms it, updates or creates the matching row. Both network
 * methods do nothing, and call no callback, when AppRun.verifyInternetConnection() is false. In
 * both of them, Realm writes happen only inside uiThread blocks.
 */
package com.melvarix.scriptureplus.service

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Auth
import com.melvarix.scriptureplus.models.Subscription
import io.realm.Realm
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("LocalVariableName")
object SubscriptionService {
    const val TYPE_RECEIVE_PERIODIC_INFO = 1
    /**
     * Opened on first use and then kept. Realm instances are bound to the thread that opens them,
     * so the first access should come from the thread that later reads and writes here, which is
     * the UI thread.
     */
    private val realmInstance: Realm by lazy { Realm.getDefaultInstance() }
    /**
     * Only prints the stack trace and never calls either onError callback.
     */
    private val crashLogger: (Throwable) -> Unit = { it.printStackTrace() }
    /**
     * Gives the first stored row whose type matches, or null if there is none. Nothing here stops
     * two rows from sharing a type; in that case findFirst picks one of them.
     */
    fun getSubscription(type: Int): Subscription? = realmInstance.where(Subscription::class.java).equalTo("type", type).findFirst()

    fun getAllSubscription(username: String, onSuccess: (JsonArray) -> Unit, onError: () -> Unit) {
        if (AppRun.verifyInternetConnection()) {
            doAsync(crashLogger) {
                val scriptureplus_api_auth_V1_0 = Retrofit.Builder()
                        .client(SingletonHttpClient.instance!!)
                        .baseUrl("https://auth.service.example/api/V1.0/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                // execute() blocks until the response arrives, which is why it runs inside
                // doAsync.
                val responseModel = scriptureplus_api_auth_V1_0.create(Auth::class.java).getAllSubscriptions(AppRun.headers, username).execute()
                if (responseModel.isSuccessful) {
                    val resultObject = responseModel.body() as JsonObject
                    uiThread {
                        try {
                            // A non-empty server list replaces all locally stored subscriptions
                            if (resultObject["data"].asJsonArray.size() > 0) {
                                val jsonSubscriptions= resultObject["data"].asJsonArray
                                realmInstance.executeTransaction {
                                    // The delete and all inserts commit together. If a row
                                    // throws, the whole transaction is cancelled, the stored
                                    // rows stay as they were and onError runs.
                                    realmInstance.where(Subscription::class.java).findAll().deleteAllFromRealm()
                                    for (i in 0 until jsonSubscriptions.size()) {
                                        val jsonObjectSubscription = jsonSubscriptions[i].asJsonObject
                                        val subscription = it.createObject(Subscription::class.java)
                                        subscription.subscribed = jsonObjectSubscription["subscribed"].asBoolean
                                        // A JSON null type is stored as 0. For example,
                                        // {"subscribed":true,"type":null} becomes a row with type
                                        // 0. Language is not set here, unlike in save.
                                        subscription.type = if (!jsonObjectSubscription["type"].isJsonNull)  jsonObjectSubscription["type"].asInt else 0
                                    }
                                }
                            }
                            // This still runs for an empty array, and the stored rows then stay as
                            // they were. If "data" is missing or is not an array, an exception is
                            // thrown and onError runs instead.
                            onSuccess.invoke(resultObject["data"].asJsonArray)
                        } catch (e: Exception) {
                            onError.invoke()
                        }
                    }
                } else uiThread {
                    onError.invoke()
                }
            }
        }
    }

    fun save(username: String, type: Int, subscribed: Boolean, onSuccess: () -> Unit, onError: () -> Unit) {
        if (AppRun.verifyInternetConnection()) {
            doAsync(crashLogger) {
                val scriptureplus_api_auth_V1_1 = Retrofit.Builder()
                        .client(SingletonHttpClient.instance!!)
                        .baseUrl("https://auth.service.example/api/V1.1/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                // The request body carries the current OptionsService.language along with
                // subscribed and type.
                val jsonObject = JsonObject()
                jsonObject.addProperty("subscribed", subscribed)
                jsonObject.addProperty("type", type)
                jsonObject.addProperty("language", OptionsService.language)
                val responseModel = scriptureplus_api_auth_V1_1.create(Auth::class.java).updateSubscription(AppRun.headers, username, jsonObject).execute()
                val body = responseModel.body() as JsonObject?
                if (body?.get("success")?.asBoolean == true) {
                    uiThread {
                        val subscription = getSubscription(type)
                        // With no stored row for this type a new one is created; otherwise the
                        // first match is updated in place, so repeated saves do not add rows.
                        if (subscription == null) {
                            realmInstance.executeTransaction {
                                val newSubscription = realmInstance.createObject(Subscription::class.java)
                                newSubscription.subscribed = subscribed
                                newSubscription.type = type
                                newSubscription.language = OptionsService.language
                            }
                        } else {
                            realmInstance.executeTransaction { subscription?.subscribed = subscribed
                                subscription?.type = type
                                subscription?.language = OptionsService.language }
                        }
                        onSuccess.invoke()
                    }
                } else uiThread { onError.invoke()}
            }
        }
    }
}
