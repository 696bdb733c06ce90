/*
 * Keeps the single stored AppStatus record and the reading selection (book, version, sub-book,
 * chapter) in the default Realm, through one lazily opened instance that every call shares. When
 * nothing is stored, the getters fall back to defaults: the status record is created on first
 * read, the book is the one with id DEFAULT_BOOK or the first book, the version is one whose id
 * starts with "BMC" or the first version, and the sub-book is a normal-type one or the first. The
 * setters write inside executeTransaction and swallow exceptions, so a failed write leaves the
 * earlier state in place without notice.
 */
package com.melvarix.scriptureplus.service

import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.AppStatus
import com.melvarix.scriptureplus.models.Book
import com.melvarix.scriptureplus.models.BookVersion
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.NewsWizzard
import com.melvarix.scriptureplus.models.SubBook
import com.melvarix.scriptureplus.models.Verse
import io.realm.Realm
import io.realm.RealmResults
import io.realm.exceptions.RealmError

object AppStatusService {

    /**
     * Id of the book chosen by getSelectedBook when AppStatus has no selected_book.
     */
    private const val DEFAULT_BOOK: Int = 3

    /**
     * Opened on first use; a Realm instance is confined to the thread that opened it, so later
     * calls must come from that thread.
     */
    private val realmInstance: Realm by lazy {
        Realm.getDefaultInstance()
    }

    fun getAppStatus(): AppStatus {
        var app_status: AppStatus? = realmInstance.where(AppStatus::class.java).findFirst()

        // On first run no record exists, so one is created in a transaction and later findFirst
        // calls return it.
        if(app_status == null) {
            var instance:AppStatus = AppStatus()
            realmInstance.executeTransaction {
                instance = it.createObject(AppStatus::class.java)
            }
            app_status = instance
        }

        return app_status!!
    }

    fun setSelectedBook(book: Book){
        try{
            val status = getAppStatus()
            realmInstance.executeTransaction {
                status.selected_book = book
            }
        }catch (ex: RealmError){}catch (ex: Exception){}
    }

    fun addNews(news: ArrayList<NewsWizzard>){
        try{
            val status = getAppStatus()
            realmInstance.executeTransaction {
                // Appends, so passing the same news twice stores it twice.
                status.newsWizzard.addAll(news)
            }
        }catch (ex: RealmError){}catch (ex: Exception){}
    }

    fun saveAutoSelectorChapter(chapter: Chapter?){
        try{
            val status = getAppStatus()
            realmInstance.executeTransaction {
                status.autoselector_chapter = chapter;
            }
        }catch (ex: RealmError){}catch (ex: Exception){}
    }

    fun saveAutoSelectorVerse(verse: Verse?){
        try{

            val status = getAppStatus()
            realmInstance.executeTransaction {
                status.autoselector_verse = verse;
            }
        }catch (ex: RealmError){}catch (ex: Exception){}
    }

    fun getSelectedBook(): Book? {

        // With a stored selection this returns it; otherwise it returns the book with id 3, else
        // books[0], else null for an empty list.
        if(getAppStatus().selected_book != null){
            return getAppStatus().selected_book!!
        }else{
            val books = BooksService.getBooks();
            var selected_book: Book? = null
            val book_size: Int = books!!.size
                // The scan does not break, so if several books had id 3 the last one would win.
                for(i in 0 until book_size){
                    val book: Book? = books[i]
                    if(book != null && book.id == DEFAULT_BOOK){
                        selected_book = book
                    }
                }
            if(selected_book == null && books.size > 0) selected_book = books[0]
            return selected_book;
        }
    }

    /**
     * The first pass returns a version already flagged selected in the given language. Only if
     * none is flagged does the second pass pick a "BMC" version.
     */
    fun getSelectedVersion(selectedBook: Book, language: String): BookVersion? {

            val version_size = selectedBook.versions.size
            for (i in 0 until version_size) {
                val version = selectedBook.versions[i]
                if (version != null && version.selected && version.lang.equals(language)) {
                    return version
                }
            }
            var selected_version:BookVersion? = null
            for (i in 0 until selectedBook.versions.size) {
                val version = selectedBook.versions[i];
                if (version == null || !version.lang.equals(language) || !version.id.startsWith("BMC")) {
                    continue;
                }
                // Each matching "BMC" version is flagged selected in its own transaction, and the
                // last match is returned.
                realmInstance.executeTransaction {
                        version.selected = true;
                }
                selected_version = version;
            }
            // The fallback is versions[0] whatever its language, and it is returned without being
            // flagged selected.
            if (selected_version == null && selectedBook.versions.size > 0) {
                selected_version = selectedBook.versions[0]
            }
            return selected_version;
    }

    fun setSelectedVersion(version: BookVersion){
        try{
            // The parent comes from the backlink results, and the first book in them is used.
            val parentBook:RealmResults<Book>? = version.parentBook
            val book:Book? = parentBook?.first()
            realmInstance.executeTransaction {
                val version_size = book?.versions?.size
                    // With no parent book the !! throws and the catch swallows it, so nothing
                    // changes; otherwise all sibling flags are cleared before this version is
                    // flagged, within one transaction.
                    for(i in 0 until version_size!!){
                        val version = book?.versions?.get(i)
                        version?.selected = false
                    }
                // The version's language is stored as the selected language in the same
                // transaction.
                OptionsService.setSelectedLanguage(version.lang)
                version.selected = true
            }

        }catch (ex: RealmError){}catch (ex: Exception){}
    }

    fun clearSelectedVersion(){
        try{
            val selectedBook = getSelectedBook()
            realmInstance.executeTransaction {
                val version_size = selectedBook?.versions?.size
                    for(i in 0 until version_size!!){
                        val version = selectedBook?.versions?.get(i)
                        version?.selected = false
                    }
            }
        }catch (ex: Exception){}
    }

    /**
     * Prefers a sub-book flagged selected (the last one if several are flagged), then the first of
     * type AppRun.subBookTypeNormal, then sub_books[0]. A null selected book makes the !! throw.
     */
    fun getSelectedSubBook(): SubBook? {
        var selected_sub_book: SubBook? = null
        val selectedBook = getSelectedBook()
        val sub_books = selectedBook?.sub_books
        val sub_book_size = sub_books?.size
        for(i in 0 until sub_book_size!!){
            val sub_book = sub_books!![i]
            if(sub_book != null && sub_book.selected){
                selected_sub_book = sub_book
            }
        }
            if(selected_sub_book == null && sub_books!!.size > 0){
                var selected_sub_book_b: SubBook? = null
                for(sub_book in sub_books){
                        if(sub_book.type == AppRun.subBookTypeNormal){
                            selected_sub_book_b = sub_book
                            break
                        }
                }
                selected_sub_book = selected_sub_book_b
                if(selected_sub_book == null) selected_sub_book = sub_books[0];
            }
            return selected_sub_book;
    }

    fun setSelectedSubBook(subBook: SubBook){
        try{
            val selectedBook = getSelectedBook()
            val sub_books = selectedBook?.sub_books

            realmInstance.executeTransaction {
                val size = sub_books!!.size
                for(i in 0 until size){
                    val book = sub_books[i]
                    // Exactly the matching entry ends up selected and every other non-null entry
                    // is cleared.
                    if(book == subBook){
                        book.selected = true
                    }else if(book != null){
                        book.selected = false
                    }
                }
            }
        }catch (ex: RealmError){}catch (ex: Exception){}
    }

    /**
     * Returns 0 when there is no selected sub-book.
     */
    fun getSelectedChapter(): Int? {
        val selectedSubBook = getSelectedSubBook()
        var selected_chapter = 0
        if(selectedSubBook != null) selected_chapter = getSelectedSubBook()!!.selected_chapter!!
        return selected_chapter
    }

    fun setSelectedChapter(position: Int){
        try{
            // The sub-book is looked up inside the transaction, so the chapter write happens
            // within it.
            realmInstance.executeTransaction {
                val selectedSubBook = getSelectedSubBook()
                if(selectedSubBook != null) selectedSubBook.selected_chapter = position
            }
        }catch (ex: RealmError){}catch (ex: Exception){}
    }


    // Property forms of the accessors above, for the callers that use them.
    val appStatus: AppStatus
        /**
         * JvmName gives these accessors JVM names that do not clash with the explicit getX/setX
         * functions of the same signature.
         */
        @JvmName("appStatusProperty") get() = getAppStatus()

    var selectedBook: Book?
        @JvmName("selectedBookProperty") get() = getSelectedBook()
        /**
         * Assigning null throws at the !! before the setter's try block is reached.
         */
        @JvmName("selectedBookProperty") set(value) = setSelectedBook(value!!)

    var selectedSubBook: SubBook?
        @JvmName("selectedSubBookProperty") get() = getSelectedSubBook()
        @JvmName("selectedSubBookProperty") set(value) = setSelectedSubBook(value!!)

    var selectedChapter: Int?
        @JvmName("selectedChapterProperty") get() = getSelectedChapter()
        @JvmName("selectedChapterProperty") set(value) = setSelectedChapter(value!!)
}
