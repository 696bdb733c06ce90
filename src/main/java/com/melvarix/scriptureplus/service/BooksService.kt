/*
 * Keeps a local Realm catalogue of scripture volumes (Book), with their versions, sub-books,
 * chapters and verses, and fills it from a REST API through Retrofit. Reads use the lazily opened
 * realmInstance. Downloads run in doAsync blocks and pass their results to uiThread, where they
 * are written to realmInstance inside transactions. syncBooksWithServer builds the whole catalogue
 * at most once, guarded by appStatus.synchronization_done. checkTitlesVolumes refills English
 * titles when a stored one comes back empty. loadVerses fetches the verses of one version,
 * optionally after logging in again. The verse lookups read AppStatusService.selectedBook with !!,
 * so a book must be selected first.
 */
package com.melvarix.scriptureplus.service

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Api
import com.melvarix.scriptureplus.models.Book
import com.melvarix.scriptureplus.models.BookVersion
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.SubBook
import com.melvarix.scriptureplus.models.Verse
import io.realm.Realm
import io.realm.RealmResults
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BooksService {

    /**
     * Serves as the exceptionHandler for every doAsync block here, and is also called directly by
     * the catch in syncBooksWithServer, so failures are only printed.
     */
    private val crashLogger = { throwable: Throwable -> throwable.printStackTrace() }
    /**
     * A Realm instance can only be used on the thread that opened it, and this one is opened by
     * whichever thread first touches it. For that reason the background blocks below hop to
     * uiThread before touching it, and the sync opens its own instance.
     */
    internal val realmInstance: Realm by lazy { Realm.getDefaultInstance() }

    val books: RealmResults<Book>
        @JvmName("booksProperty") get() = getBooks()

    /**
     * distinct("id") returns one Book per id even when several stored rows share an id. The
     * results are live and bound to realmInstance's thread.
     */
    fun getBooks(): RealmResults<Book> {
        return realmInstance
                .where(Book::class.java)
                .distinct("id")
                .findAll()
    }

    /**
     * Returns null when no Book has this id; if several rows share it, the first match is
     * returned.
     */
    fun getBook(bookId: Int): Book? {
        return realmInstance
                .where(Book::class.java)
                .equalTo("id", bookId)
                .findFirst()
    }

    /**
     * Once this flag is true, syncBooksWithServer skips all downloads and calls onSuccess at once.
     * Nothing in syncBooksWithServer sets it, so callers must call this after a successful sync.
     */
    fun synchronizationComplete() {
        realmInstance.executeTransaction {
            AppStatusService.appStatus.synchronization_done = true
        }
    }

    /**
     * With reLogin true, the verse request only starts after UsersService.reLogin succeeds. A
     * failed re-login reports onError without any verse request being made.
     */
    fun loadVerses(bookVersion: BookVersion, reLogin: Boolean, onSuccess: () -> Unit, onError: () -> Unit) {
        if (reLogin) {
            UsersService.reLogin({
                _loadVerses(bookVersion, onSuccess, onError)
            }, {
                onError()
            })
        } else {
            _loadVerses(bookVersion, onSuccess, onError)
        }
    }

    /**
     * Deletes the Verse objects from the Realm itself, not just from the list, and clears
     * verses_loaded so the version must be loaded again. This runs synchronously, so it must be
     * called on realmInstance's thread. Any exception, including one that aborts the transaction,
     * leads to onError with the verses left in place.
     */
    fun deleteVerses(bookVersion: BookVersion, onSuccess: () -> Unit, onError: () -> Unit) {
        try {
            realmInstance.executeTransaction {
                bookVersion.verses.deleteAllFromRealm()
                bookVersion.verses_loaded = false
            }
            onSuccess()
        } catch (e: Exception) {
            onError()
        }
    }

    internal fun _loadVerses(bookVersion: BookVersion, onSuccess: () -> Unit, onError: () -> Unit) {
        // Both values are read here on the caller's thread because the managed bookVersion cannot
        // be read inside the doAsync block. parentBook!! and first() throw before any request
        // starts if the version has no parent book.
        val bookId = bookVersion.parentBook!!.first().id
        // The version id (its title_short from the sync) is what the API receives as the language
        // argument.
        val language = bookVersion.id
        doAsync(exceptionHandler = crashLogger) {
            // A new Retrofit client is built for each call, and execute() blocks the background
            // thread until the response arrives.
            val response = Retrofit.Builder()
                    .client(SingletonHttpClient.instance!!)
                    .baseUrl("https://api.app.example/api/V1.2/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api::class.java)
                    .verses(AppRun.headers, bookId, language)
                    .execute()
            if (response.isSuccessful) {
                val json = response.body() as JsonObject
                if (json.has("verses")) {
                    val versesArray = json["verses"].asJsonArray
                    // Parsing and writing move to the UI thread because both realmInstance and
                    // bookVersion belong to it.
                    uiThread(BooksService, {
                        // The whole list is rebuilt in one transaction, so a missing required key
                        // throws, rolls back every verse, and skips verses_loaded and onSuccess.
                        // clear() only unlinks the old verses from the list; it does not delete
                        // them from the Realm.
                        realmInstance.executeTransaction { realm ->
                            bookVersion.verses.clear()
                            // These carry the latest heading forward, so each verse records the
                            // heading in force before it.
                            var previousHeading = ""
                            var previousHeading2 = ""
                            var headingsJson: JsonObject
                            var wordsJson: JsonObject
                            var verse: Verse
                            versesArray.forEach {
                                val verseObject = it.asJsonObject
                                verse = realm.createObject(Verse::class.java)
                                // Keys v, n, f, t, h and w are required on every verse object; a
                                // missing one makes the indexing return null and the as* call
                                // throw.
                                verse.id = verseObject["v"].asInt
                                verse.verse_number = verseObject["n"].asInt
                                verse.format = verseObject["f"].asString
                                verse.text = verseObject["t"].asString
                                // Stores the whole w object as JSON text. Its w, n and a parts are
                                // also stored separately below as JSON text, so a string value
                                // keeps its quotes.
                                verse.words = verseObject["w"].toString()
                                // Every optional heading field falls back to an empty string
                                // (heading_last to 0), so the comparisons below can test for a
                                // missing heading. Only h is trimmed, which means a heading made
                                // only of whitespace counts as none.
                                headingsJson = verseObject["h"].asJsonObject
                                if (headingsJson.has("t"))
                                    verse.heading_title = headingsJson["t"].asString
                                else verse.heading_title = ""
                                if (headingsJson.has("st"))
                                    verse.heading_subtitle = headingsJson["st"].asString
                                else verse.heading_subtitle = ""
                                if (headingsJson.has("ph"))
                                    verse.heading_pre_heading = headingsJson["ph"].asString
                                else verse.heading_pre_heading = ""
                                if (headingsJson.has("hh"))
                                    verse.heading_headnote_heading = headingsJson["hh"].asString
                                else verse.heading_headnote_heading = ""
                                if (headingsJson.has("hn"))
                                    verse.heading_headnote = headingsJson["hn"].asString
                                else verse.heading_headnote = ""
                                if (headingsJson.has("h"))
                                    verse.heading_heading = headingsJson["h"].asString.trim()
                                else verse.heading_heading = ""
                                if (headingsJson.has("h2"))
                                    verse.heading_heading2 = headingsJson["h2"].asString
                                else verse.heading_heading2 = ""
                                if (headingsJson.has("is"))
                                    verse.heading_image_start = headingsJson["is"].asString
                                else verse.heading_image_start = ""
                                if (headingsJson.has("last"))
                                    verse.heading_last = headingsJson["last"].asInt
                                else verse.heading_last = 0
                                wordsJson = verseObject["w"].asJsonObject
                                if (wordsJson.has("w"))
                                    verse.words_words = wordsJson["w"].toString()
                                else verse.words_words = ""
                                if (wordsJson.has("n"))
                                    verse.words_names = wordsJson["n"].toString()
                                else verse.words_names = ""
                                if (wordsJson.has("a"))
                                    verse.words_attributes = wordsJson["a"].toString()
                                else verse.words_attributes = ""
                                // These are assigned before the update below, so a verse never
                                // sees its own heading. Example: v1 has h="A", v3 has h2="B". Then
                                // v1 gets ("",""), v2 and v3 get ("A",""), and v4 gets ("","B").
                                verse.heading_previous_heading = previousHeading
                                verse.heading_previous_heading2 = previousHeading2
                                if (verse.heading_heading != "") {
                                    previousHeading = verse.heading_heading
                                    previousHeading2 = ""
                                }
                                // h and h2 reset each other, so only the kind seen most recently
                                // is carried forward. If one verse has both, this block runs last:
                                // h2 wins and previousHeading becomes empty.
                                if (verse.heading_heading2 != "") {
                                    previousHeading2 = verse.heading_heading2
                                    previousHeading = ""
                                }
                                bookVersion.verses.add(verse)
                            }
                            // Set inside the same transaction, so it only becomes true when every
                            // verse was parsed.
                            bookVersion.verses_loaded = true
                        }
                        // Called after executeTransaction returns, that is, after the commit.
                        onSuccess()
                    })
                } else {
                    // A successful response without a verses key leaves the store untouched and
                    // reports onError.
                    uiThread(BooksService, {
                        onError()
                    })
                }
            } else {
                uiThread(BooksService, {
                    onError()
                })
            }
        }
    }

    /**
     * Matches on the lds_org string rather than the numeric id and returns null when nothing
     * matches.
     */
    fun getVolumeByLdsId(bookLdsId: String): Book? {
        return realmInstance
                .where(Book::class.java)
                .equalTo("lds_org", bookLdsId)
                .findFirst()
    }

    fun getVerseById(verseId: Int): Verse? {
        // Verse ids are shared across versions, so the query is limited to the version of the
        // selected book in the current language. selectedBook!! throws when no book is selected.
        val selectedVersion = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)
        return realmInstance
                .where(Verse::class.java)
                .equalTo("parentBookVersion.id", selectedVersion?.id)
                .equalTo("id", verseId)
                .findFirst()
    }

    fun getSubBookById(subBookId: Int): SubBook? {
        return realmInstance
                .where(SubBook::class.java)
                .equalTo("id", subBookId)
                .findFirst()
    }

    /**
     * The parameter is compared with lds_org, not with the numeric id.
     */
    fun getSubBookByLdsId(subBookId: String): SubBook? {
        return realmInstance
                .where(SubBook::class.java)
                .equalTo("lds_org", subBookId)
                .findFirst()
    }

    /**
     * Returns the chapter's verse-id range within the selected version. Example: start_verse_id
     * 120 with 5 verses matches ids 120 to 124. Duplicate ids are collapsed by distinct.
     */
    fun getVerses(chapter: Chapter): RealmResults<Verse> {
        val selectedVersion = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)
        return realmInstance
                .where(Verse::class.java)
                .equalTo("parentBookVersion.id", selectedVersion?.id)
                .greaterThanOrEqualTo("id", chapter.start_verse_id)
                .lessThan("id", chapter.start_verse_id + chapter.number_of_verses)
                .distinct("id")
                .findAll()
    }

    /**
     * When the flag is already set, onSuccess runs synchronously on the caller's thread. Otherwise
     * the catalogue is downloaded in the background and onSuccess or onError is posted to the UI
     * thread.
     */
    fun syncBooksWithServer(onInit: () -> Unit, onSuccess: () -> Unit, onError: () -> Unit) {
        if (!AppStatusService.appStatus.synchronization_done) {
            if (AppRun.verifyInternetConnection()) {
                // The ngram and chapter-search syncs start for each language with no-op callbacks,
                // so their outcome never reaches onSuccess or onError.
                OptionsService.languages.forEach {
                    NgramService.syncServer(it, {}, {})
                    SearchChapterService.syncServer(it, {}, {})
                }
                doAsync(exceptionHandler = crashLogger) {
                    // An empty language argument asks for the default volume list; its titles are
                    // stored as the en entry.
                    val response = Retrofit.Builder()
                            .client(SingletonHttpClient.instance!!)
                            .baseUrl("https://api.app.example/api/V1.2/")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                            .create(Api::class.java)
                            .volumes(AppRun.headers, "")
                            .execute()

                    // Maps each volume id to the Book created in this run, so the translated-title
                    // pass at the end can find the right Book.
                    var readBooks = HashMap<Int, Book>()
                    var book: Book
                    var bookVersion: BookVersion
                    var subBooks: HashMap<Int, SubBook>
                    var subBooksOriginal: HashMap<Int, SubBook>
                    var subBook: SubBook
                    var currentStartVerseId: Int
                    var chapter: Chapter
                    if (response.isSuccessful) {
                        val json = response.body() as JsonArray
                        // This block runs on the doAsync thread, so it opens its own instance
                        // instead of using realmInstance. All volumes are written in this one
                        // transaction. If any expected JSON field is missing or a per-volume
                        // request fails, the whole transaction is rolled back and onError is
                        // called.
                        try {
                        // Requests are made while the write transaction is open, so the
                        // transaction lasts for the whole download. use closes bgRealm right after
                        // the commit, so none of the objects created here may be used afterwards.
                        Realm.getDefaultInstance().use { bgRealm -> bgRealm.executeTransaction { realm ->
                            for (i in 0..json.size() - 1) {
                                // Each volume becomes a new Book whose title is a JSON object
                                // holding only en. Other languages are added later through
                                // addTitleLanguage.
                                val volume = json[i].asJsonObject
                                book = realm.createObject(Book::class.java)
                                book.id = volume["id"].asInt
                                readBooks.put(volume["id"].asInt, book)
                                book.lds_org = volume["lds_org"].asString
                                book.title = JSONObject().apply {
                                    put("en", volume["title"].asString)
                                }.toString()
                                // This shadows the outer json with the volume's detail (versions
                                // and books) in the default language.
                                val json = Retrofit.Builder()
                                        .client(SingletonHttpClient.instance!!)
                                        .baseUrl("https://api.app.example/api/V1.2/")
                                        .addConverterFactory(GsonConverterFactory.create())
                                        .build()
                                        .create(Api::class.java)
                                        .volumeId(AppRun.headers, book.id.toString(), "")
                                        .execute().body() as JsonObject
                                // Holds only this volume's sub-books by id; the translation pass
                                // below uses it to find the sub-book each translated entry belongs
                                // to.
                                subBooks = HashMap<Int, SubBook>()
                                subBooksOriginal = HashMap<Int, SubBook>()
                                // A volume whose books array is empty gets no versions or
                                // sub-books and sends no translation requests.
                                if (json["books"].asJsonArray.size() > 0) {
                                    if (json["versions"].asJsonArray.size() > 0) {
                                        val versionsArray = json["versions"].asJsonArray
                                        versionsArray.forEach {
                                            val version = it.asJsonObject
                                            bookVersion = realm.createObject(BookVersion::class.java)
                                            // title_short becomes the version id, which
                                            // _loadVerses later sends as the language.
                                            bookVersion.id = version["title_short"].asString
                                            bookVersion.title = version["title"].asString
                                            bookVersion.lang = version["lang"].asString
                                            bookVersion.verses_loaded = false
                                            bookVersion.build = version["build"].asInt
                                            book.versions.add(bookVersion)
                                        }
                                    }

                                    if (json["books"].asJsonArray.size() > 0) {
                                        val booksArray = json["books"].asJsonArray
                                        booksArray.forEach {
                                            val versionBook = it.asJsonObject
                                            subBook = realm.createObject(SubBook::class.java)
                                            subBook.id = versionBook["id"].asInt
                                            subBook.lds_org = versionBook["lds_org"].asString
                                            // type is optional; when it is absent or null, the
                                            // field keeps its default.
                                            if (versionBook.has("type") && !versionBook["type"].isJsonNull)
                                                subBook.type = versionBook["type"].asInt
                                            subBook.name = JSONObject().apply {
                                                put("en", versionBook["title"].asString)
                                            }.toString()
                                            subBook.selected = false
                                            subBooks.put(subBook.id, subBook)
                                            book.sub_books.add(subBook)
                                            // Chapter start ids are built by adding up verse
                                            // counts from the sub-book's start_verse_id. Example:
                                            // start 1000 with chapters of 20 and 15 verses gives
                                            // starts 1000 and 1020. getVerses queries these
                                            // ranges.
                                            currentStartVerseId = versionBook["start_verse_id"].asInt
                                            if (versionBook["chapters"].asJsonArray.size() > 0) {
                                                val chaptersArray = versionBook["chapters"].asJsonArray
                                                chaptersArray.forEach {
                                                    val versionChapter = it.asJsonObject
                                                    chapter = realm.createObject(Chapter::class.java)
                                                    chapter.name = "Chapter ${versionChapter["number"].asString}"
                                                    chapter.number = versionChapter["number"].asInt
                                                    // ds is optional and is stored as a JSON object
                                                    // holding only en; a null ds leaves the field unset.
                                                    if (versionChapter.has("ds") && !versionChapter["ds"].isJsonNull)
                                                        chapter.ds = JSONObject().apply {
                                                            put("en", versionChapter["ds"].asString)
                                                        }.toString()
                                                    chapter.start_verse_id = currentStartVerseId
                                                    chapter.number_of_verses = versionChapter["num_verses"].asInt
                                                    subBook.chapters.add(chapter)
                                                    currentStartVerseId += chapter.number_of_verses
                                                }
                                            }
                                        }
                                    }
                                    // For each non-English language, the same volume detail is
                                    // fetched again. Translated names are added to sub-books
                                    // matched by id, and sub-books missing from the stored list
                                    // are ignored.
                                    OptionsService.languages.forEach { lang ->
                                        if (lang != "en") {
                                            val booksList = Retrofit.Builder()
                                                    .client(SingletonHttpClient.instance!!)
                                                    .baseUrl("https://api.app.example/api/V1.2/")
                                                    .addConverterFactory(GsonConverterFactory.create())
                                                    .build()
                                                    .create(Api::class.java)
                                                    .volumeId(AppRun.headers, book.id.toString(), lang)
                                                    .execute()
                                            // A failed translation request is skipped; the English
                                            // data from this run is still committed.
                                            if (booksList.isSuccessful) {
                                                val json = booksList.body() as JsonObject
                                                if (json["books"].asJsonArray.size() > 0) {
                                                    val booksArray = json["books"].asJsonArray
                                                    booksArray.forEach {
                                                        val versionBook = it.asJsonObject
                                                        val subBook = subBooks[versionBook["id"].asInt]
                                                        if (subBook != null) subBook.addNameLanguage(versionBook["title"].asString, lang)
                                                        if (versionBook["chapters"].asJsonArray.size() > 0) {
                                                            val chaptersArray = versionBook["chapters"].asJsonArray
                                                            // Chapters are matched by position. A translated ds
                                                            // is added only when the stored chapter at the same
                                                            // index has the same number. The index also advances
                                                            // for chapters without a ds, which keeps the lists
                                                            // aligned. A translated list longer than the stored
                                                            // one makes chapters[index] throw, which aborts the
                                                            // whole sync.
                                                            var index = 0
                                                            var chapter: Chapter?
                                                            chaptersArray.forEach {
                                                                val versionChapter = it.asJsonObject
                                                                if (versionChapter.has("ds") && !versionChapter["ds"].isJsonNull)
                                                                    if (subBook != null && subBook!!.chapters[index]?.number == versionChapter["number"].asInt) {
                                                                        chapter = subBook!!.chapters[index]
                                                                        chapter?.addDsLanguage(versionChapter["ds"].asString, lang)
                                                                    }
                                                                index++
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // After all volumes are created, each non-English volume list adds
                            // translated titles to the Books in readBooks. Ids not created in this
                            // run are ignored.
                            OptionsService.languages.forEach { lang ->
                                if (lang != "en") {
                                    val response = Retrofit.Builder()
                                            .baseUrl("https://api.app.example/api/V1.2/")
                                            .client(SingletonHttpClient.instance!!)
                                            .addConverterFactory(GsonConverterFactory.create())
                                            .build()
                                            .create(Api::class.java)
                                            .volumes(AppRun.headers, lang)
                                            .execute()
                                    if (response.isSuccessful) {
                                        val json = response.body() as JsonArray
                                        json.forEach {
                                            val volume = it.asJsonObject
                                            val book = readBooks[volume["id"].asInt]
                                            if (book != null) book.addTitleLanguage(volume["title"].asString, lang)
                                        }
                                    }
                                }
                            }
                        } }
                        // Posted only after the transaction has committed and bgRealm has been
                        // closed.
                        uiThread(BooksService, {
                            onSuccess()
                        })
                        } catch (e: Exception) {
                            crashLogger(e)
                            uiThread(BooksService, {
                                onError()
                            })
                        }
                    } else {
                        uiThread(BooksService, {
                            onError()
                        })
                    }
                }
            }
        } else {
            onSuccess()
        }
    }

    /**
     * When any stored volume's findTitle() returns an empty string, English titles are fetched
     * again for all volumes, and English sub-book names once per volume. Each response is applied
     * in its own transaction on the UI thread. volumes and each book are used again inside
     * uiThread, so this must be called on realmInstance's thread.
     */
    fun checkTitlesVolumes() {
        try {
            val volumes = getBooks()
            var lTitles = false
            // The loop keeps going after a match; one volume without a title is enough to trigger
            // the refresh.
            volumes.forEach { if (it?.findTitle() == "") lTitles = true }

            if (lTitles) {
                if (AppRun.verifyInternetConnection()) {
                    doAsync(exceptionHandler = crashLogger) {
                        val response = Retrofit.Builder()
                                .baseUrl("https://api.app.example/api/V1.2/")
                                .client(SingletonHttpClient.instance!!)
                                .addConverterFactory(GsonConverterFactory.create())
                                .build()
                                .create(Api::class.java)
                                .volumes(AppRun.headers, "")
                                .execute()

                        if (response.isSuccessful && response.body() != null) {
                            val json = response.body() as JsonArray
                            uiThread(BooksService, {
                                realmInstance.executeTransaction {
                                    // Each stored volume is compared with every entry of the list,
                                    // so the work grows as volumes times entries. Matching is by
                                    // id only.
                                    volumes.forEachIndexed { index: Int, volume: Book? ->
                                        json.forEach {
                                            if (volume != null && volume.id == it.asJsonObject["id"].asInt)
                                                volume.addTitleLanguage(it.asJsonObject["title"].asString, "en")
                                        }
                                    }
                                }
                            })
                        }
                    }
                    // One request is made per stored volume. book.id is copied first because the
                    // managed Book cannot be read on the background thread.
                    volumes.forEachIndexed { index: Int, book: Book ->
                        val bookId = book.id
                        doAsync(exceptionHandler = crashLogger) {
                            val response = Retrofit.Builder()
                                    .client(SingletonHttpClient.instance!!)
                                    .baseUrl("https://api.app.example/api/V1.2/")
                                    .addConverterFactory(GsonConverterFactory.create())
                                    .build()
                                    .create(Api::class.java)
                                    .volumeId(AppRun.headers, bookId.toString(), "")
                                    .execute()
                            if (response.isSuccessful && response.body() != null) {
                                val json = response.body() as JsonObject
                                if (json["books"].asJsonArray.size() > 0) {
                                    val books = json["books"].asJsonArray
                                    uiThread(BooksService, {
                                        realmInstance.executeTransaction {
                                            // Each of the volume's sub-books gets the title of the
                                            // response entry with the same id, stored under en
                                            // through addNameLanguage.
                                            book.sub_books.forEach { subBook: SubBook? ->
                                                books.forEach {
                                                    if (subBook != null && it.asJsonObject["id"].asInt == subBook.id)
                                                        subBook.addNameLanguage(it.asJsonObject["title"].asString, "en")
                                                }
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
