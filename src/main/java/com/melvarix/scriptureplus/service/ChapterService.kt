/*
 * Fetches, caches and lays out the text of scripture chapters. getContents downloads a chapter's
 * content on a background task and, in a uiThread block, replaces the chapter's ChapterContent
 * rows in Realm. It skips the request when a fresh copy in the current language already exists.
 * getContentsVerse fetches one verse and passes it on as a JSONObject. The next and previous
 * methods follow the Realm parent links from chapter to sub book to book to cross sub book
 * boundaries. getTextElements turns a chapter's verses into an ordered list of image, title,
 * headnote and paragraph elements, splitting paragraphs on marker characters found in the verse
 * text.
 */
package com.melvarix.scriptureplus.service

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Api
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.ChapterContent
import com.melvarix.scriptureplus.models.SubBook
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.textElements.Element
import com.melvarix.scriptureplus.models.textElements.HeadnoteElement
import com.melvarix.scriptureplus.models.textElements.ImageElement
import com.melvarix.scriptureplus.models.textElements.ParagraphElement
import com.melvarix.scriptureplus.models.textElements.TitleElement
import com.melvarix.scriptureplus.models.textElements.VerseElement
import android.os.Handler
import android.os.Looper
import io.realm.Realm
import io.realm.RealmResults
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ChapterService {
    /**
     * Used as the first step of each background error handler; it only prints the stack trace, so
     * callers learn of failures solely through onError.
     */
    private val crashLogger = { t: Throwable -> t.printStackTrace() }

    /**
     * Opened on first use and kept for the object's lifetime. It is touched only inside uiThread
     * blocks, and a Realm instance is bound to the thread that opened it, so those blocks must
     * keep running on one thread.
     */
    private val realmInstance: Realm by lazy {
        Realm.getDefaultInstance()
    }

    private fun contentIsDownloaded(chapter: Chapter) : Boolean {
        // Seconds since the epoch, the same unit getContents writes into timestamp.
        val currentTimeStamp = (System.currentTimeMillis() / 1000).toInt()
        // One matching entry is enough. With now = 10000, content in the current language stamped
        // 3000 counts as fresh (3000 > 2800), while content stamped 2800 does not.
        for (i in 0 until chapter.contents.size) {
            val content = chapter.contents[i]
            // Stored content counts as fresh for two hours
            if (content?.lang == OptionsService.language &&
                content.timestamp > currentTimeStamp - 7200) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the first stored content whose lang equals the given code exactly, or null when none
     * does; unlike contentIsDownloaded it ignores age.
     */
    fun getContent(chapter: Chapter, lang: String) : ChapterContent? {
        for(content in chapter.contents) {
            if(content.lang == lang) {
                return content
            }
        }
        return null
    }

    /**
     * Neither callback runs when verifyInternetConnection is not true or when a fresh copy is
     * already stored, so callers must not wait on a callback in those cases.
     */
    fun getContents(chapter: Chapter, onSuccess: () -> Unit, onError: () -> Unit) {
        val state = AppRun.verifyInternetConnection()
        if (state == true) {
            if (!contentIsDownloaded(chapter)) {
                val idString = (chapter.parentSubBook?.first()?.id).toString()
                // A sub book id of 12 and chapter 3 give "12:3".
                val contentIdString = idString + ':' + chapter.number.toString()
                var lang = OptionsService.language
                // The request sends an empty language for English, but rows are stored with
                // OptionsService.language, so English content is still found later as "en".
                if (lang == "en") {
                    lang = ""
                }
                // The first lambda receives any Throwable from the background block, prints it and
                // posts onError through the main looper.
                doAsync({crashLogger(it); Handler(Looper.getMainLooper()).post { onError() }}, {
                    val api = Retrofit.Builder()
                        .client(SingletonHttpClient.getInstance()!!)
                        .baseUrl("https://api.service.example/api/V1.0/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build().create(Api::class.java)

                    // execute() is Retrofit's blocking call, which is why it runs inside doAsync.
                    val response =
                        api.bookContents(AppRun.getHeaders(), lang, contentIdString).execute()
                    if (response.isSuccessful) {
                        if (response.body() != null) {
                            val responseBody: JsonArray = response.body() as JsonArray
                            uiThread {

                                // Rows for every language are removed first, so after a fetch the
                                // chapter holds only content for the current language.
                                realmInstance.executeTransaction{
                                    chapter.contents.clear()
                                }
                                for (i in 0 until responseBody.size()) {
                                    // Each array item becomes its own ChapterContent in a separate
                                    // transaction, stored as the raw JSON object string with the
                                    // current time and language.
                                    realmInstance.executeTransaction {
                                        val content = it.createObject(ChapterContent::class.java)
                                        val responseObj = responseBody.get(i)
                                        content.data = responseObj?.asJsonObject?.toString()!!
                                        content.timestamp = (System.currentTimeMillis() / 1000).toInt()
                                        content.lang = OptionsService.language
                                        chapter.contents.add(content)

                                    }
                                }
                                // Called only after every item has been written.
                                onSuccess()
                            }
                        } else {
                            // A successful status with an empty body is reported as an error.
                            uiThread {
                                onError()
                            }
                        }
                    } else {
                        uiThread {
                            onError()
                        }
                    }

                })

            }
        }
    }

    /**
     * Follows the same flow as getContents, but against the V1.1 base URL, for a single verse id
     * and without any Realm caching.
     */
    fun getContentsVerse(verse_id:Int,onSuccess: (j :JSONObject) -> Unit, onError: () -> Unit) {
        val state = AppRun.verifyInternetConnection()
        if (state == true) {
            var lang = OptionsService.language
            if (lang == "en") {
                lang = ""
            }
            doAsync({crashLogger(it); Handler(Looper.getMainLooper()).post { onError() }}, {
                val api = Retrofit.Builder()
                    .client(SingletonHttpClient.getInstance()!!)
                    .baseUrl("https://api.service.example/api/V1.1/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(Api::class.java)

                val response =
                    api.verseContents(AppRun.getHeaders(), verse_id, lang).execute()
                if (response.isSuccessful) {
                    val responseBody: JsonObject = response.body() as JsonObject
                    uiThread {
                        // The Gson JsonObject is serialized and parsed again into the org.json
                        // JSONObject that onSuccess expects.
                        onSuccess(JSONObject(responseBody.toString()))

                    }
                } else {
                    uiThread {
                        onError()
                    }
                }
            })
        }
    }

    /**
     * Uses the chapter's index in its first parent sub book. With 5 chapters, index 2 returns
     * index 3, while index 4 (the last) falls through to the first chapter of the next sub book;
     * the result is null when there is no next sub book.
     */
    fun getNextChapter(currentChapter: Chapter?): Chapter? {
        val chapters = currentChapter?.parentSubBook?.first()
        val currentChapterIndex = currentChapter?.parentSubBook?.first()?.chapters?.indexOf(currentChapter)
        if (currentChapterIndex != null && currentChapterIndex < chapters?.chapters?.size?.minus(1)!!) {
            val nextChapter = chapters?.chapters!![currentChapterIndex + 1]
            if (nextChapter != null) {
                return nextChapter
            }
        }

        // Verifying sub books
        val nextSubBook = getNextSubBook(currentChapter)
        if (nextSubBook != null) {
            val firstChapter = nextSubBook.chapters[0]
            if (firstChapter != null) {
                return firstChapter
            }
        }
        return null
    }

    /**
     * Runs the same index test one level up, over the sub_books of the first parent book; the last
     * sub book yields null.
     */
    private fun getNextSubBook(currentChapter: Chapter?): SubBook? {
        val currentSubBook = currentChapter?.parentSubBook?.first()
        val subBooks = currentSubBook?.parentBook?.first()
        val currentSubBookIndex = subBooks?.sub_books?.indexOf(currentSubBook)
        if (currentSubBookIndex != null && currentSubBookIndex < subBooks?.sub_books?.size?.minus(1)!!) {
            val nextSubBook = subBooks?.sub_books!![currentSubBookIndex + 1]
            if (nextSubBook != null) {
                return nextSubBook
            }
        }
        return null
    }

    /**
     * Mirrors getNextChapter: index 0 moves to the last chapter of the previous sub book, and any
     * higher index returns the chapter at index - 1.
     */
    fun getPreviousChapter(currentChapter: Chapter?): Chapter? {
        val chapters = currentChapter?.parentSubBook?.first()
        val currentChapterIndex = currentChapter?.parentSubBook?.first()?.chapters?.indexOf(currentChapter)
        if (currentChapterIndex != null && currentChapterIndex >= 1) {
            val prevChapter = chapters?.chapters?.get(currentChapterIndex - 1)
            if (prevChapter != null) {
                return prevChapter
            }
        }

        // Verifying previous sub books
        val prevSubBook = getPreviousSubBook(currentChapter)
        if (prevSubBook != null) {
            val lastChapter = prevSubBook.chapters.last()
            if (lastChapter != null) {
                return lastChapter
            }
        }
        return null
    }

    /**
     * The sub book at index 0 has no predecessor, so it yields null.
     */
    private fun getPreviousSubBook(currentChapter: Chapter?): SubBook? {
        val currentSubBook = currentChapter?.parentSubBook?.first()
        val subBooks = currentSubBook?.parentBook?.first()
        val currentSubBookIndex = subBooks?.sub_books?.indexOf(currentSubBook)
        if (currentSubBookIndex != null && currentSubBookIndex >= 1) {
            val prevSubBook = currentSubBook?.parentBook?.first()?.sub_books?.get(currentSubBookIndex - 1)
            if (prevSubBook != null) {
                return prevSubBook
            }
        }
        return null
    }

    fun getTextElements(chapter: Chapter): ArrayList<Element> {

        val verses = BooksService.getVerses(chapter)

        // The last verse with a non-empty heading_image_start wins, since later verses overwrite
        // earlier ones. With no verses the image stays empty and the result is an empty list.
        var verseImage = ""
        verses?.forEach {
            if (it.heading_image_start != "") {
                verseImage = it.heading_image_start
            }
        }

        return processVerses(verses, chapter, verseImage)
    }

    /**
     * Walks the verses in order, collecting VerseElements in paragraphVerses until a paragraph
     * marker closes the paragraph. A verse's headings are added before its text, and verses
     * carrying ▼ or ► get a ParagraphElement of their own.
     */
    private fun processVerses(verses: RealmResults<Verse>?, chapter: Chapter, verseImage: String) : ArrayList<Element> {
        val elements = ArrayList<Element>()
        var paragraphVerses: ArrayList<VerseElement> = ArrayList()
        var isNewParagraph: Boolean
        // isNewTitle is true only while the first verse is processed.
        var isNewTitle = true
        var isParagraph = true
        // Verses are numbered by their position in the results, starting at 1, not from any verse
        // field.
        var number = 1
        if (verseImage != "") {
            elements.add(ImageElement(chapter, verseImage))
        }

        verses?.let {
            val book = AppStatusService.selectedBook
            // lds_org is asserted non-null, so a selected book with this field set is required
            // whenever verses exist.
            val type = book?.lds_org!!
            // Only these two types split paragraphs on ¶; every other book splits on §.
            val numberedNewParagraphs = (type == "dc-testament" || type == "ot")
            for (verse in it) {
                val prevailingInd: Boolean
                var verseText: String
                // The § prefix makes the § split return an empty first part followed by the text.
                // For example, "►Go" becomes "§►Go" and splits into ["", "►Go"], so the verse
                // always takes the break path below.
                if (verse.text.contains("▼") || verse.text.contains("►")) {
                    verseText = "§" + verse.text
                    prevailingInd = true
                } else {
                    verseText = verse.text
                    prevailingInd = false
                }
                var paragraphVersesDetected = verseText.split("§")
                val useMidVerseParagraphs = verse.text.contains("¶¶¶¶¶")

                // Check if the verse begins a new paragraph
                if (numberedNewParagraphs) {
                    // Starts again from verse.text, which drops the § prefix added above;
                    // prevailingInd keeps its value.
                    verseText = verse.text.replace("§¶","¶")

                    // If a paragraph marker followed by a prevailing indent exists and the verse
                    // does not begin with the paragraph marker, then insert a paragraph
                    // marker at the beginning of the verse.
                    if ((verse.text.contains("¶▼") || verse.text.contains("¶►"))
                        && verse.text.take(1) != "¶") {
                        verseText = "¶${verseText}"
                    }

                    // "Rest¶New" splits into ["Rest", "New"], and "¶New" splits into ["", "New"].
                    paragraphVersesDetected = verseText.split("¶")
                }

                // Text before the first marker finishes the previous paragraph. "Rest" joins the
                // pending paragraph, or gets its own ParagraphElement when indented, before that
                // paragraph is closed below.
                if (paragraphVersesDetected.size > 1 && paragraphVersesDetected[0] != "") {
                    isNewParagraph = true
                    if (prevailingInd) {
                        val prevailingVerses = ArrayList<VerseElement>()
                        prevailingVerses.add(VerseElement(chapter, paragraphVersesDetected[0], verse, number, isNewParagraph, true, isParagraph, useMidVerseParagraphs))
                        elements.add(ParagraphElement(chapter, prevailingVerses))
                    } else {
                        paragraphVerses.add(VerseElement(chapter, paragraphVersesDetected[0], verse, number, isNewParagraph, true, isParagraph, useMidVerseParagraphs))
                    }
                    isParagraph = false
                } else {
                    isNewParagraph = false
                }

                if (verse.heading_title != "") {
                    // Headings are added in a fixed order ahead of the verse text; the two numbers
                    // are passed positionally to TitleElement.
                    elements.add(TitleElement(chapter, verse.heading_title, "title1", 30, 10))
                }

                if (verse.heading_subtitle != "") {
                    elements.add(TitleElement(chapter, verse.heading_subtitle.toUpperCase(), "title4", 0, 0))
                }

                if (verse.heading_headnote_heading != "") {
                    elements.add(TitleElement(chapter, verse.heading_headnote_heading, "title2", 21, 21))
                }

                if (verse.heading_headnote != "") {
                    var headnote = verse.heading_headnote
                    // When the headnote starts with 〔, both its first and its last character are
                    // removed.
                    if (headnote.startsWith("〔")) {
                        headnote = verse.heading_headnote.substring(1,verse.heading_headnote.length-1)
                    }
                    // Each ¶ in the headnote becomes a line break.
                    headnote = headnote.split("¶").joinToString("\n")
                    elements.add(HeadnoteElement(chapter, headnote))
                }

                var headingSpace = false
                if (verse.heading_heading != "" || verse.heading_heading2 != "") {
                    val heading = if (verse.heading_heading != "") verse.heading_heading else verse.heading_heading2
                    elements.add(TitleElement(chapter, heading, "title3", 22, 16))
                    headingSpace = true
                } else if (isNewTitle && (verse.heading_previous_heading != "" || verse.heading_previous_heading2 != "")) {
                    elements.add(TitleElement(chapter, "", "title3", 2, 2))
                    headingSpace = true
                }


                // Marks a paragraph break: an empty title3 spacer with 1, 1 is added unless a
                // heading was just added.
                if (paragraphVersesDetected.size > 1) {
                    if (!headingSpace) {
                        elements.add(TitleElement(chapter, "", "title3", 1, 1))
                    }

                    if (paragraphVerses.size > 0) {
                        // The last element, which is the spacer or heading just added, is lifted
                        // off so the closed paragraph lands before it and the new paragraph starts
                        // after it.
                        val titleElement = elements.removeAt(elements.size-1)
                        elements.add(ParagraphElement(chapter, paragraphVerses))
                        elements.add(titleElement)
                    }
                    paragraphVerses = ArrayList<VerseElement>()
                    if (prevailingInd) {
                        val prevailingVerses = ArrayList<VerseElement>()
                        // Everything after the first marker is joined with no separator, so later
                        // markers in the same verse vanish. For example, "a¶b¶c" continues with
                        // "bc".
                        prevailingVerses.add(VerseElement(chapter, paragraphVersesDetected.drop(1).joinToString(""), verse, number, true, !isNewParagraph, isParagraph, useMidVerseParagraphs))
                        elements.add(ParagraphElement(chapter, prevailingVerses))
                    } else {
                        paragraphVerses.add(VerseElement(chapter, paragraphVersesDetected.drop(1).joinToString(""), verse, number, true, !isNewParagraph, isParagraph, useMidVerseParagraphs))
                    }
                } else {
                    // With no break, the whole text joins the current paragraph, or gets its own
                    // ParagraphElement when indented; here the fifth argument is isNewTitle.
                    if (prevailingInd) {
                        val prevailingVerses = ArrayList<VerseElement>()
                        prevailingVerses.add(VerseElement(chapter, verseText, verse, number, isNewTitle, true, isParagraph, useMidVerseParagraphs))
                        elements.add(ParagraphElement(chapter, prevailingVerses))
                    } else {
                        paragraphVerses.add(VerseElement(chapter, verseText, verse, number, isNewTitle, true, isParagraph, useMidVerseParagraphs))
                    }
                }
                number++
                isParagraph = false
                isNewTitle = false
            }

            // Closes the last open paragraph; without this step, the verses after the final break
            // would never be added.
            if (paragraphVerses.size > 0) {
                elements.add(ParagraphElement(chapter, paragraphVerses))
            }
        }
        return elements
    }

    fun processVerseText() {

    }

}
