/*
 * Supplies the home screen's content from a Realm cache, fetching it from the server when the
 * cached row for the current user is missing or more than an hour old. getHome looks up the row
 * keyed by the stored "user" preference and asks mustDownload whether it is stale. A fresh row is
 * parsed straight into a Home. Otherwise a Retrofit call runs inside doAsync, and the cache write
 * and the callbacks are posted through uiThread.
 */
package com.melvarix.scriptureplus.service

import com.google.gson.JsonObject
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Api
import com.melvarix.scriptureplus.models.HomeContent
import com.melvarix.scriptureplus.models.home.Home
import io.realm.Realm
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object HomeService {
    private val realmInstance by lazy { Realm.getDefaultInstance() }
    private val crashLogger = { error: Throwable -> error.printStackTrace() }

    /**
     * Compares epoch seconds. With a current time of 10000, a timestamp of 6000 is below 10000 -
     * 3600 = 6400, so it downloads. A null row always downloads.
     */
    private fun mustDownload(content: HomeContent?): Boolean {
        val time = (System.currentTimeMillis() / 1000).toInt()
        content?.apply {
            return timestamp < time - 60 * 60 //1 HOUR REFRESH
        } ?: return true
        return true
    }

    /**
     * Removes every cached HomeContent row, not only the current user's.
     */
    fun deleteAll() {
        realmInstance.executeTransaction {
            realmInstance.where(HomeContent::class.java).findAll().deleteAllFromRealm()
        }
    }

    fun getHome(onSuccess: (home: Home) -> Unit, onError: (message: String) -> Unit) {
        val content = realmInstance.where(HomeContent::class.java).equalTo("username", AppRun.getPreferenceString("user")).findFirst()
        // When the cache is stale and there is no connection, onError is called and the stale
        // cached data is not used.
        if (mustDownload(content)) {
            if (AppRun.verifyInternetConnection()) {
                doAsync(crashLogger) {
                    val retrofit = Retrofit.Builder()
                            .client(SingletonHttpClient.instance!!)
                            .baseUrl("https://api.appserver.example/api/V1.0/")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                    // English is sent as an empty language value.
                    val lang = if (OptionsService.getLanguage() != "en") OptionsService.getLanguage() else ""
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val today: String = sdf.format(Date())
                    val api = retrofit.create(Api::class.java)
                    val call = api.home(AppRun.headers, lang, today)
                    // On an IOException the error is reported on the UI thread and the background
                    // block stops early.
                    val response = try {
                        call.execute()
                    } catch (e: IOException) {
                        crashLogger(e)
                        uiThread { onError(Application.instance.resources.getString(R.string.networkError)) }
                        return@doAsync
                    }
                    if (response.isSuccessful) {
                        val body = response.body() as JsonObject
                        val home = Home(JSONObject(body.toString()))
                        uiThread {
                            // Clearing before creating leaves the newly stored row as the only
                            // one. Its username comes from the response's "u" field, and it must
                            // match the "user" preference to be found on the next call.
                            this.deleteAll()
                            realmInstance.executeTransaction { r ->
                                r.createObject(HomeContent::class.java).apply {
                                    this.lang = lang
                                    timestamp = (System.currentTimeMillis() / 1000).toInt()
                                    username = body["u"].asString
                                    data = body.asJsonObject.toString()
                                }
                            }
                            // Runs after the transaction has committed, so the cache is already
                            // updated when the caller gets the result.
                            onSuccess(home)
                        }
                    } else uiThread { onError(Application.instance.resources.getString(R.string.genericError)) }
                }
            } else onError(Application.instance.resources.getString(R.string.networkError))
        } else onSuccess(Home(JSONObject(content?.data.toString())))
    }
}
