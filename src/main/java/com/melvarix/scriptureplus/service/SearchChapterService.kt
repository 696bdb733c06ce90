/*
 * Reads and fills a local Realm table of SearchChapter records. The query methods filter by
 * language, volume, book or chapter name on one lazily opened Realm instance. syncServer fetches a
 * locale's chapters from the remote Api on a background thread and writes them in one transaction
 * back on the UI thread. The queries therefore return rows for a locale only after that locale has
 * synced.
 */
package com.melvarix.scriptureplus.service

import com.google.gson.JsonArray
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Api
import com.melvarix.scriptureplus.models.SearchChapter

import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SearchChapterService {

    /**
     * Serves both as the doAsync exception handler and in the catch block, so a failure only
     * prints a stack trace.
     */
    private val crashLogger = { throwable: Throwable -> throwable.printStackTrace() }
    /**
     * Opened on first use by whichever thread calls a query first; a Realm instance is confined to
     * the thread that opened it.
     */
    private val realmInstance: Realm by lazy { Realm.getDefaultInstance() }

    fun getSearchChapters(locale: String): RealmResults<SearchChapter> {
        return realmInstance.where(SearchChapter::class.java)
                .equalTo("lang", locale)
                .sort("chapter_name", Sort.ASCENDING)
                .findAll()
    }

    /**
     * Has no lang filter, so if a name is stored for several locales, whichever match Realm
     * returns first is used.
     */
    fun getSearchChaptersByChapterName(chapterName: String): SearchChapter? {
        return realmInstance.where(SearchChapter::class.java)
                .equalTo("chapter_name", chapterName)
                .findFirst()
    }

    fun getSearchChaptersBy(volume_id: Int, book_id: Int, chapter_number: Int, lang: String) : SearchChapter? {
        return realmInstance.where(SearchChapter::class.java)
                .equalTo("volume_id", volume_id)
                .equalTo("book_id", book_id)
                .equalTo("chapter_number", chapter_number)
                .equalTo("lang", lang)
                .findFirst()
    }

    /**
     * Prefix match ignoring case, so "ab" and "AB" select the same names, limited to one language
     * and volume and ordered by chapter_number.
     */
    fun findSearchChapters(
        searchText: String,
        lang: String,
        volumeId: Int
    ): RealmResults<SearchChapter> {
        return realmInstance.where(SearchChapter::class.java)
            .beginsWith("chapter_name", searchText.toLowerCase(), Case.INSENSITIVE)
            .equalTo("lang", lang)
            .equalTo("volume_id", volumeId)
            .sort("chapter_number", Sort.ASCENDING)
            .findAll()
    }

    // Downloads the search chapters only when none are stored for the locale and a connection is available
    fun syncServer(
            locale: String,
            onSuccess: () -> Unit,
            onError: () -> Unit
    ) {
        // Once any chapter exists for the locale, no refresh happens. When the sync is skipped for
        // that reason or for lack of a connection, neither onSuccess nor onError is called.
        if (getSearchChapters(locale).size == 0 && AppRun.verifyInternetConnection()) {
            // A failed download or an empty body is printed by crashLogger and reported through
            // onError.
            doAsync(exceptionHandler = this.crashLogger) {
                try {
                val response =
                        Retrofit.Builder()
                                .client(SingletonHttpClient.getInstance()!!)
                                .baseUrl("https://api.reader-service.example/api/V1.0/")
                                .addConverterFactory(GsonConverterFactory.create())
                                .build()
                                .create(Api::class.java)
                                .searchChapter(
                                        AppRun.getHeaders(),
                                        locale
                                ).execute()

                if (response.isSuccessful) {
                    val array = response.body() as JsonArray
                    uiThread {

                        // The write goes through uiThread to reach the thread that opened
                        // realmInstance through getSearchChapters, when syncServer is called from
                        // the UI thread. Realm rolls the whole transaction back if an element
                        // lacks a field or has the wrong type.
                        realmInstance.executeTransaction { _realm ->
                            for (element in array) {
                                _realm.createObject(SearchChapter::class.java).let {
                                    it.id = element.asJsonObject["id"].asInt
                                    it.volume_id = element.asJsonObject["volume_id"].asInt
                                    it.book_id = element.asJsonObject["book_id"].asInt
                                    it.chapter_number = element.asJsonObject["chapter_number"].asInt
                                    it.start_verse_id = element.asJsonObject["start_verse_id"].asInt
                                    it.num_verses = element.asJsonObject["num_verses"].asInt
                                    it.chapter_name = element.asJsonObject["chapter_name"].asString
                                    // lang is taken from the requested locale, not from the
                                    // response, so getSearchChapters(locale) finds these rows
                                    // afterwards.
                                    it.lang = locale
                                }
                            }
                        }

                        // Runs only after the transaction has committed.
                        onSuccess()
                    }
                } else {
                    uiThread {
                        onError.invoke()
                    }
                }
                } catch (e: Exception) {
                    crashLogger(e)
                    uiThread {
                        onError.invoke()
                    }
                }
            }

        }
    }


}
