/*
 * Keeps n-gram text counts per language in Realm and fills them from the remote API when none are
 * stored. getNGrams and findNGrams query the stored rows and return one row per distinct text,
 * ordered by quantity from highest to lowest. syncServer uses getNGrams to decide whether a
 * download is needed, fetches on a background worker, and writes the rows on the UI thread through
 * the same lazily opened Realm instance.
 */
package com.melvarix.scriptureplus.service

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonArray
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Api
import com.melvarix.scriptureplus.models.Ngram
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NgramService {
    private val realmInstance by lazy{
        Realm.getDefaultInstance()
    }

    private val crashLogger: (Throwable) -> Unit = {
        it.printStackTrace()
    }

    fun getNGrams(locale: String): RealmResults<Ngram>{
        return realmInstance
            .where(Ngram::class.java)
            .equalTo("lang", locale)
            .distinct("text")
            .sort("quantity", Sort.DESCENDING)
            .findAll()
    }

    fun findNGrams(searchText: String): RealmResults<Ngram>{
        // The input is lowercased before the prefix match, so typing Lo matches stored text
        // beginning with lo, limited to the current OptionsService language.
        return realmInstance
            .where(Ngram::class.java)
            .beginsWith("text", searchText.toLowerCase())
            .distinct("text")
            .equalTo("lang", OptionsService.language)
            .sort("quantity", Sort.DESCENDING)
            .findAll()
    }

    fun syncServer(locale: String, onSuccess: () -> Unit, onError: () -> Unit){
        val grams = getNGrams(locale)
        // Downloads only when nothing is stored for this locale, so calls after a successful sync
        // do no network work.
        if(grams != null && grams.size == 0){
            if (AppRun.verifyInternetConnection()) {
                doAsync(exceptionHandler = {
                    crashLogger(it)
                    Handler(Looper.getMainLooper()).post { onError.invoke() }
                }) {
                    val response = Retrofit.Builder()
                        .baseUrl("https://api.bible-reader.example/api/V1.0/")
                        .client(SingletonHttpClient.instance!!)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(Api::class.java).ngrams(AppRun.headers, locale).execute()
                    if (response.isSuccessful) {
                        val r = response.body() as JsonArray
                        uiThread {
                            // Realm instances are bound to the thread that opened them, so the
                            // write happens on the UI thread with the shared instance instead of
                            // on the worker; all rows go into a single transaction.
                            realmInstance.executeTransaction { transactionRealm ->
                                r.forEach {
                                    val ngram = it.asJsonObject
                                    val ngramRealm = transactionRealm.createObject(Ngram::class.java)
                                    // Rows are tagged with the requested locale, which is the
                                    // field getNGrams filters on and the emptiness check above
                                    // reads.
                                    ngramRealm.lang = locale
                                    // Each element must carry t and q; unlike the news parser,
                                    // there is no fallback for missing fields.
                                    ngramRealm.text = ngram.get("t").asString
                                    ngramRealm.quantity = ngram.get("q").asInt
                                }
                            }
                            // Runs only after the transaction has committed.
                            onSuccess.invoke()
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
}
