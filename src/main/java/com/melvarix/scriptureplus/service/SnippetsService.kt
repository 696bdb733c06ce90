/*
 * Fetches a snippet by its code and hands it to callbackOK, falling back to the locally stored
 * copy when the remote API cannot supply it. When a connection is reported, the request runs in
 * the background. A successful response replaces any stored snippet with that code inside a Realm
 * transaction on the UI thread. A failed response, an exception or no connection all use the local
 * copy, or call onError when none exists.
 */
package com.melvarix.scriptureplus.service

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Api
import com.melvarix.scriptureplus.models.Snippet
import io.realm.Realm
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 *
 * The service to run the request between the client and the private API.
 */
object SnippetsService {

    /**
     * Used as doAsync's error handler and only prints the stack trace, so neither callback is
     * invoked from it.
     */
    private val crashLogger: (e: Throwable) -> Unit = { it.printStackTrace() }

    /**
     * Opened on first access and then shared by every lookup and write in this object.
     */
    private val realmInstance: Realm
        by lazy { Realm.getDefaultInstance() }

    /**
     * Returns the first stored snippet whose code field equals snippetCode, or null when none
     * matches.
     */
    private fun getFromLocal(snippetCode: String): Snippet? {
        return realmInstance.where(Snippet::class.java).equalTo("code", snippetCode).findFirst()
    }


    fun getSnippet(snippetCode: String,
                   callbackOK: ((snippet: Snippet) -> Unit),
                   onError: (() -> Unit)
    ) {

        if (AppRun.verifyInternetConnection()) {
            doAsync({ e -> crashLogger(e) }) {

                try {
                    val retrofit = Retrofit.Builder()
                            .client(SingletonHttpClient.instance!!)
                            .baseUrl("https://api.service.example/api/V1.0/")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()

                    // English is sent as an empty language code; any other value passes unchanged,
                    // e.g. "en" gives "" and "pt" gives "pt".
                    val lang = OptionsService.language
                    val response: Response<JsonElement> = retrofit.create(Api::class.java)
                            .snippet(headers = AppRun.headers,
                                    code = snippetCode,
                                    languageCode = if (lang == "en") "" else lang,
                                    cache = true)
                            .execute()

                    if (response.isSuccessful) {
                        // A non-object body or a missing key throws here and ends in the catch
                        // block's local fallback.
                        val obj: JsonObject? = response.body() as JsonObject
                        val code = obj!!["c"].asString
                        val description = obj["d"].asString
                        val title = obj["ti"].asString

                        uiThread {
                            realmInstance.executeTransaction {
                                // Deleting first means that after the write exactly one stored
                                // snippet has this code.
                                realmInstance.where(Snippet::class.java).equalTo("code", snippetCode).findAll().deleteAllFromRealm()
                                realmInstance.createObject(Snippet::class.java)
                                        .also { sn ->
                                            sn.code = code
                                            sn.description = description
                                            sn.title = title

                                            // callbackOK runs inside the transaction, before it
                                            // commits.
                                            callbackOK(sn)
                                        }
                            }

                        }
                    } else {
                        // Any non-2xx status falls back to the stored copy.
                        uiThread {
                            val res = getFromLocal(snippetCode)

                            if (res == null)
                                onError()
                            else
                                callbackOK(res)
                        }
                    }

                } catch (e: Exception) {
                    uiThread {
                        val res = getFromLocal(snippetCode)
                        if (res == null)
                            onError()
                        else
                            callbackOK(res)
                    }
                }

            }
        } else {
            // Without a connection the lookup and callback run synchronously on the caller's
            // thread.
            val res = getFromLocal(snippetCode)
            if (res == null)
                onError()
            else
                callbackOK(res)
        }


    }


}
