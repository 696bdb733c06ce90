/*
 * Keeps reading history and user bookmarks as Bookmark rows in one Realm table, told apart by
 * their type value. saveHistory records the verse being read, with at most one history row per
 * chapter, book, sub-book, version and language. createMarker and updateMarker copy the position
 * of the newest history row for the current language into a bookmark row. deleteMarker removes
 * bookmark rows by position. The history and bookmark properties read rows back. All work goes
 * through one lazily opened Realm instance, so every call must come from the thread that first
 * used the object.
 */
package com.melvarix.scriptureplus.service

import com.melvarix.scriptureplus.models.Bookmark
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.Verse

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

object BookmarkService {

    /**
     * Values stored in Bookmark.type; queries filter on these to keep bookmark rows and history
     * rows apart in the shared table.
     */
    const val TYPE_BOOKMARK = 2
    const val TYPE_TITLE = 99999
    const val TYPE_HISTORY = 1

    /**
     * Opened on first access; a Realm instance is confined to the thread that opened it.
     */
    private val realmInstance by lazy(Realm::getDefaultInstance)

    /**
     * Every bookmark row that matches all seven fields is deleted, so duplicates at the same
     * position go together; rows of type history are never touched. The callback runs inside the
     * write transaction, before the commit.
     */
    fun deleteMarker(bookmark: Bookmark, callback: () -> Unit) = realmInstance.executeTransaction {
        realmInstance.where(Bookmark::class.java)
                .equalTo("type", TYPE_BOOKMARK)
                .equalTo("chapterNumber", bookmark.chapterNumber)
                .equalTo("bookId", bookmark.bookId)
                .equalTo("subBookId", bookmark.subBookId)
                .equalTo("versionId", bookmark.versionId)
                .equalTo("verseId", bookmark.verseId)
                .equalTo("lang", bookmark.lang)
                .findAll()
                .deleteAllFromRealm()

        callback()
    }

    fun updateMarker(bookmark: Bookmark, callback: () -> Unit) {

        realmInstance.executeTransaction {

            // The marker to edit is found by the old position held in the given bookmark, not by
            // object identity.
            val savedMarker = realmInstance.where(Bookmark::class.java)
                    .equalTo("type", TYPE_BOOKMARK)
                    .equalTo("chapterNumber", bookmark.chapterNumber)
                    .equalTo("bookId", bookmark.bookId)
                    .equalTo("subBookId", bookmark.subBookId)
                    .equalTo("versionId", bookmark.versionId)
                    .equalTo("verseId", bookmark.verseId)
                    .equalTo("lang", bookmark.lang)
                    .findFirst()

            // Newest history row for the current language; this is the position the marker is
            // moved to.
            val history = realmInstance.where(Bookmark::class.java)
                    .equalTo("lang", OptionsService.language)
                    .equalTo("type", TYPE_HISTORY)
                    .sort("date", Sort.DESCENDING)
                    .findFirst()

            // If no saved marker matches, every assignment is skipped and the right-hand sides are
            // not evaluated, so nothing changes.
            savedMarker?.type = TYPE_BOOKMARK
            savedMarker?.verseId = history!!.verseId
            savedMarker?.verseNumber = history!!.verseNumber
            savedMarker?.chapterNumber = history!!.chapterNumber
            savedMarker?.chapterName = history!!.chapterName
            savedMarker?.bookId = history!!.bookId
            savedMarker?.bookName = history!!.bookName
            savedMarker?.subBookId = history!!.subBookId
            savedMarker?.subBookName = history!!.subBookName
            savedMarker?.versionId = history!!.versionId
            savedMarker?.versionName = history!!.versionName
            savedMarker?.lang = OptionsService.language

            callback()
        }

    }

    /**
     * The history query runs outside the transaction because it only reads.
     */
    fun createMarker(callback: () -> Unit) {
        val history = realmInstance.where(Bookmark::class.java)
                .equalTo("lang", OptionsService.language)
                .equalTo("type", TYPE_HISTORY)
                .sort("date", Sort.DESCENDING)
                .findFirst()

        realmInstance.executeTransaction {

            // Any bookmark already at the newest history position is deleted first, so bookmarking
            // the same verse twice leaves one row. history.lang equals OptionsService.language
            // here because the query above filtered on it.
            realmInstance.where(Bookmark::class.java)
                    .equalTo("type", TYPE_BOOKMARK)
                    .equalTo("chapterNumber", history?.chapterNumber)
                    .equalTo("bookId", history?.bookId)
                    .equalTo("subBookId", history?.subBookId)
                    .equalTo("versionId", history?.versionId)
                    .equalTo("verseId", history?.verseId)
                    .equalTo("lang", history?.lang)
                    .findAll()
                    .deleteAllFromRealm()

            val bookmark = it.createObject(Bookmark::class.java)
            bookmark.type = TYPE_BOOKMARK
            // With no history row, this throws inside the transaction; Realm then cancels the
            // transaction, so the delete above is rolled back and no row is created.
            bookmark.verseId = history!!.verseId
            bookmark.verseNumber = history.verseNumber
            bookmark.chapterNumber = history.chapterNumber
            bookmark.chapterName = history.chapterName
            bookmark.bookId = history.bookId
            bookmark.bookName = history.bookName
            bookmark.subBookId = history.subBookId
            bookmark.subBookName = history.subBookName
            bookmark.versionId = history.versionId
            bookmark.versionName = history.versionName
            bookmark.lang = OptionsService.language

            // Runs before the transaction commits, while the new row is still uncommitted.
            callback()
        }
    }


    /**
     * Runs a fresh query on each access: history rows (type 1) in all languages, newest date
     * first, at most 500.
     */
    val history: RealmResults<Bookmark> get() {
        return realmInstance.where(Bookmark::class.java)
                .equalTo("type", 1)
                .sort("date", Sort.DESCENDING)
                .limit(500)
                .findAll()
    }

    /**
     * Bookmark rows (type 2), grouped by bookId ascending and newest first within a book; for
     * bookIds 3, 1, 3 the order is 1, then both 3s by date descending.
     */
    val bookmark: RealmResults<Bookmark> get() {
        return realmInstance.where(Bookmark::class.java)
                .equalTo("type", 2)
                .sort(arrayOf("bookId", "date"), arrayOf(Sort.ASCENDING, Sort.DESCENDING))
                .limit(500)
                .findAll()
    }

    fun saveHistory(verse: Verse, chapter: Chapter) {

        try {

            val book = AppStatusService.getSelectedBook()!!
            val subBook = AppStatusService.getSelectedSubBook()!!
            val version = AppStatusService.getSelectedVersion(book, OptionsService.language)!!

            realmInstance.executeTransaction {

                // verseId is not in this filter, so reading verse 5 after verse 2 of the same
                // chapter replaces the verse 2 row, keeping one history row per chapter, book,
                // sub-book, version and language.
                realmInstance.where(Bookmark::class.java)
                        .equalTo("type", TYPE_HISTORY)
                        .equalTo("chapterNumber", chapter.number)
                        .equalTo("bookId", book.id)
                        .equalTo("subBookId", subBook.id)
                        .equalTo("versionId", version.id)
                        .equalTo("lang", OptionsService.language)
                        .findAll()
                        .deleteAllFromRealm()

                // `it` is the transaction's Realm, the same instance as realmInstance here.
                val bookmark = it.createObject(Bookmark::class.java)
                bookmark.type = TYPE_HISTORY
                bookmark.verseId = verse.id
                bookmark.verseNumber = verse.verse_number
                bookmark.chapterNumber = chapter.number
                bookmark.chapterName = chapter.name
                bookmark.bookId = book.id
                bookmark.bookName = book.findTitle()
                bookmark.subBookId = subBook.id
                bookmark.subBookName = subBook.findName()
                bookmark.versionId = version.id
                bookmark.versionName = version.title
                bookmark.lang = OptionsService.language
            }

        } catch (e: Exception) {}
    }
}
