/*
 * Checks whether the server still lists the locally stored volume at its current version and
 * build. If it does not, all downloaded content is deleted, the app's synchronization flag is
 * cleared, and onUpdate runs. Otherwise, or when there is no connection or the request fails,
 * onContinue runs. The network call runs in the background through doAsync, and callbacks are
 * delivered back through uiThread or the main looper.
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
import com.melvarix.scriptureplus.models.Book
import com.melvarix.scriptureplus.models.BookVersion
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.Ngram
import com.melvarix.scriptureplus.models.SearchChapter
import com.melvarix.scriptureplus.models.SubBook
import com.melvarix.scriptureplus.models.Verse

import io.realm.Realm

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BuildService {

    /**
     * Failures from the background request are printed to the log and not rethrown.
     */
    private val crashLogger: (Throwable) -> Unit = { it.printStackTrace() }

    private val realmInstance by lazy(Realm::getDefaultInstance)

    fun updated(
            onUpdate: () -> Unit,
            onContinue: () -> Unit) {

        val book = AppStatusService.getSelectedBook()!!
        val version = AppStatusService.getSelectedVersion(book, OptionsService.language)!!

        val bookId = book.id
        val versionId = version.id
        // The local build number that must match a server entry exactly.
        val build = version.build

        // This catch covers only the synchronous part. Failures inside doAsync go to crashLogger
        // and then onContinue runs on the main thread.
        try {
            // Without a connection, onContinue runs right away on the calling thread and no
            // request is made.
            if(AppRun.verifyInternetConnection()) {
                doAsync(exceptionHandler = {
                    crashLogger(it)
                    Handler(Looper.getMainLooper()).post { onContinue() }
                }) {

                    // A Retrofit instance is built on each call. execute() blocks until the
                    // response arrives, which is why it runs inside doAsync.
                    val response = Retrofit.Builder()
                            .client(SingletonHttpClient.instance!!)
                            .baseUrl("https://api.bible-reader.example/api/V1.0/")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                            .create(Api::class.java)
                            .volumesBuilds(AppRun.headers)
                            .execute()

                    if (response.isSuccessful) {

                        // If the body is not a JsonArray, the cast throws and the exception
                        // handler calls onContinue.
                        val bodyJsonArray = response.body() as JsonArray

                        // Entries matching the local volume, version and build
                        val list = bodyJsonArray.filter {

                            // Each entry needs volume_id as an int, version_id as a string and
                            // build as an int; a missing field throws and goes to the exception
                            // handler.
                            val volumeId = it.asJsonObject.get("volume_id").asInt
                            val volumeVersion = it.asJsonObject.get("version_id").asString
                            val volumeBuild = it.asJsonObject.get("build").asInt

                            volumeId == bookId &&
                                    volumeVersion == versionId &&
                                    volumeBuild == build
                        }

                        // An empty list means the local build is no longer published. For local
                        // build 7, a server entry with build 8 for the same volume and version
                        // does not match, so local data is wiped.
                        if(list.isEmpty()) {

                            uiThread {

                                // All seven content tables are cleared in a single transaction, so
                                // either every delete commits or none does.
                                realmInstance.executeTransaction {

                                    realmInstance.where(SearchChapter::class.java).findAll()
                                            .deleteAllFromRealm()

                                    realmInstance.where(Ngram::class.java).findAll()
                                            .deleteAllFromRealm()

                                    realmInstance.where(Verse::class.java).findAll()
                                            .deleteAllFromRealm()

                                    realmInstance.where(Chapter::class.java).findAll()
                                            .deleteAllFromRealm()

                                    realmInstance.where(SubBook::class.java).findAll()
                                            .deleteAllFromRealm()

                                    realmInstance.where(BookVersion::class.java).findAll()
                                            .deleteAllFromRealm()

                                    realmInstance.where(Book::class.java).findAll()
                                            .deleteAllFromRealm()

                                    // Cleared in the same transaction as the deletes, so the flag
                                    // and the emptied tables change together.
                                    AppStatusService.appStatus.synchronization_done = false
                                }

                                // Called after the transaction has committed.
                                onUpdate()

                            }
                        } else {
                            uiThread {
                                onContinue()
                            }
                        }
                    } else {
                        // A non-success HTTP status keeps the local data and continues.
                        uiThread {
                            onContinue()
                        }
                    }
                }
            } else {
                onContinue()
            }

        } catch (e: Exception) {
            onContinue()
        }

    }

}
