package com.melvarix.scriptureplus.commons

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.util.TypedValue
import android.widget.ImageView
import android.widget.Toast

import com.google.android.play.core.review.ReviewManagerFactory
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.service.BooksService

import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun String.removeHtmlTags(conserveBreak: Boolean = false): String {
    val s: String
    if (this.isEmpty()) {
        return this
    } else {
        val doc = Jsoup.parse(this)
        if (conserveBreak) {
            val settings = Document.OutputSettings()
            settings.prettyPrint(false)
            doc.outputSettings(settings)
            // doc.text() collapses whitespace, so a literal backslash-n marker goes in before each
            // br and p and becomes a real newline afterwards; any backslash-n already in the text
            // also turns into a newline.
            doc.select("br").before("\\n")
            doc.select("p").before("\\n")
            s = doc.text()
            return s.replace("\\n", "\n").trim()
        } else {
            return doc.text().trim()
        }
    }
}

// Form with the text as the first argument, as some callers write it.
@JvmName("removeHtmlTagsOf")
fun removeHtmlTags(text: String, conserveBreak: Boolean = false): String = text.removeHtmlTags(conserveBreak)

/**
 * App-wide helpers: preferences (one SharedPreferences file), request headers, connectivity, theme
 * lookups by name, reading sizes, internal links, text and dates.
 */
object AppRun {

    const val subBookTypeNormal = 1
    // Sub-books such as introductions, titled by their chapter description instead of a number.
    const val subBookTypeExtra = 2

    private const val PREFERENCES_FILE = "scriptureplus_preferences"
    // Reading settings are SeekBar steps: step 5 (the default) is the size as written, and each
    // step adds or takes away a tenth, so step 0 is half and step 10 one and a half times.
    private const val READING_DEFAULT_STEP = 5
    private const val READING_STEP_SCALE = 0.1f
    // Internal links have the form app://www.app.example/library/<volume>/<book>/<chapter>.<verse>
    private const val LOCAL_URL = "app://www.app.example/library"

    /**
     * The verse marker bar shown last, so the next verse selection can clear it.
     */
    var verseMarker: ImageView? = null

    private val preferences
        get() = Application.instance.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)

    fun getSubBookTypeExtra(): Int = subBookTypeExtra

    // region Preferences
    fun getPreferenceBoolean(key: String, default: Boolean): Boolean? = preferences.getBoolean(key, default)

    /**
     * Null while the key was never set.
     */
    fun getPreferenceInt(key: String): Int? = if (preferences.contains(key)) preferences.getInt(key, 0) else null

    fun getPreferenceString(key: String): String? = preferences.getString(key, null)

    fun setPreferenceBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun setPreferenceInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun setPreferenceString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun destroyPreference(key: String) = preferences.edit().remove(key).apply()
    // endregion

    // region Network
    /**
     * Sent with every request. Once a user (or the anonymous user) has a token it goes as a Bearer
     * authorization; before that the map is empty.
     */
    val headers: Map<String, String>
        @JvmName("headersValue") get() = getHeaders()

    fun getHeaders(): Map<String, String> {
        val token = getPreferenceString("token")
        return if (token.isNullOrEmpty()) hashMapOf() else hashMapOf("Authorization" to "Bearer $token")
    }

    /**
     * True when the active network is connected. When it is not, the user is told so.
     */
    fun verifyInternetConnection(): Boolean {
        val connectivityManager = Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = connectivityManager.activeNetworkInfo?.isConnected == true
        if (!connected) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(Application.instance, Application.instance.resources.getString(R.string.networkError), Toast.LENGTH_SHORT).show()
            }
        }
        return connected
    }
    // endregion

    // region Resources and sizes
    /**
     * Resolves the theme attribute of that name in the current theme: a colour set as a literal
     * comes back as the colour itself, a reference as the resource id.
     */
    fun resolveResourceCustom(name: String): Int {
        val app = Application.instance
        val value = TypedValue()
        app.theme.resolveAttribute(app.resources.getIdentifier(name, "attr", app.packageName), value, true)
        return if (value.resourceId != 0) value.resourceId else value.data
    }

    fun calculateFontSize(size: Float): Float = size * readingScale("text_size_read_book_v2")

    fun calculateInterlineSize(size: Float): Float = size * readingScale("text_line_spacing_read_book_v2")

    private fun readingScale(key: String): Float =
        1f + ((getPreferenceInt(key) ?: READING_DEFAULT_STEP) - READING_DEFAULT_STEP) * READING_STEP_SCALE

    /**
     * Span offsets that would fall below zero are held at zero.
     */
    fun checkZero(value: Int): Int = if (value < 0) 0 else value

    fun pxFromDp(dp: Int): Int = Math.round(dp * Application.instance.resources.displayMetrics.density)

    val displayWidthPixels: Int
        get() = Application.instance.resources.displayMetrics.widthPixels

    fun isOrientationLandscape(): Boolean =
        Application.instance.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun getProcessName(ctx: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return android.app.Application.getProcessName()
        val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        return activityManager.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
    }
    // endregion

    // region Links
    /**
     * "Gamma 1:1-3" gives app://www.app.example/library/<volume>/gamma/1.1-3, "Gamma 2" the chapter
     * alone. Null when the book name is not among the stored books.
     */
    fun createLocalUrlFromReference(reference: String): String? {
        val match = Regex("^\\s*(.+?)\\s+(\\d+)(?:\\s*:\\s*(\\d+)(?:\\s*[-–]\\s*(\\d+))?)?")
            .find(reference.split(";", ",")[0]) ?: return null
        val name = match.groupValues[1]
        for (book in BooksService.getBooks()) {
            for (subBook in book.sub_books) {
                val names = try { JSONObject(subBook.name) } catch (e: Exception) { continue }
                if (names.keys().asSequence().any { names.optString(it).equals(name, true) }) {
                    var url = "$LOCAL_URL/${book.lds_org}/${subBook.lds_org}/${match.groupValues[2]}"
                    if (match.groupValues[3] != "") url += ".${match.groupValues[3]}"
                    if (match.groupValues[4] != "") url += "-${match.groupValues[4]}"
                    return url
                }
            }
        }
        return null
    }

    /**
     * Reads an internal link (…/<volume>/<book>/<chapter>.<verse>[-<verse>], a verse also taken
     * from a #p<verse> hash) into "verses" (the verses it covers, ArrayList<Verse>), "sverse" (the
     * first verse number) and "reference" (its title). A link to no stored chapter gives no verses.
     */
    fun prepareInternalHashLinkForModal(url: String): HashMap<String, Any> {
        val result = hashMapOf<String, Any>("verses" to ArrayList<Verse>(), "sverse" to 0, "reference" to "")
        val hash = url.substringAfter('#', "")
        val route = url.substringAfter("://").substringAfter('/').substringBefore('#').substringBefore('?')
            .split("/").filter { it != "" }.dropWhile { it == "library" || it == "scriptures" || it == "study" }
        if (route.size < 3) return result
        val subBook = BooksService.getSubBookByLdsId(route[1]) ?: return result
        val chapterNumber = route[2].substringBefore('.').toIntOrNull() ?: return result
        val chapter = subBook.chapters.firstOrNull { it.number == chapterNumber } ?: return result
        val verseRange = route[2].substringAfter('.', Regex("\\d+").find(hash)?.value ?: "").split(",")[0]
        val first = verseRange.substringBefore('-').toIntOrNull() ?: 1
        val last = if (verseRange.contains('-')) verseRange.substringAfter('-').toIntOrNull() ?: first
                   else if (verseRange != "") first else Int.MAX_VALUE
        val verses = ArrayList<Verse>(BooksService.getVerses(chapter).filter { it.verse_number in first..last })
        val title = if (subBook.type == subBookTypeExtra) chapter.findDs() else "${subBook.findName()} $chapterNumber"
        result["verses"] = verses
        result["sverse"] = if (verses.size > 0) verses[0].verse_number else first
        result["reference"] = if (verseRange == "") title else "$title:$verseRange"
        return result
    }

    /**
     * Links to the old scripture site become internal links, e.g. https://www.lds.org/scriptures/
     * x/y/3.7 becomes app://www.app.example/library/x/y/3.7.
     */
    fun clearUrlSoldLDS(html: String): String = html
        .replace("https://www.lds.org", "https://www.studyapp.example")
        .replace("https://www.churchofjesuschrist.org/study", "https://www.studyapp.example")
        .replace("https://www.studyapp.example/scriptures", LOCAL_URL)

    /**
     * The video id of a YouTube address (watch?v=, youtu.be/, embed/, v/, shorts/); anything else
     * is taken to be the id already.
     */
    fun getYoutubeIdFromUrlString(url: String): String =
        Regex("(?:[?&]v=|youtu\\.be/|/embed/|/v/|/shorts/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1) ?: url.trim()
    // endregion

    // region Text
    /**
     * The prevailing-paragraph marks (▼, ►) are for layout only and are taken out of the text.
     */
    fun clearText(text: String): String = text.replace("▼", "").replace("►", "")

    /**
     * HTML to styled text whose links are not underlined.
     */
    fun removeUnderLinesLink(html: String): Spannable {
        val text = SpannableString(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY))
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            text.setSpan(object : URLSpan(span.url) {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    /**
     * Titles for buttons and headers come as plain text, without markup or paragraph marks.
     */
    fun getTitleBtnVolume(title: String): String =
        title.removeHtmlTags().replace("¶", "").replace("§", "").trim()
    // endregion

    // region Dates
    fun formatStringDate(date: Date): String? = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date)

    fun formatStringDateToOrder(date: Date): String? = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)

    fun formatStringTime(hour: Int, minute: Int): String {
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.time)
    }
    // endregion

    /**
     * Asks Play for the in-app review; Play decides whether the dialog shows.
     */
    fun reviewManager(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) task.result?.let { manager.launchReviewFlow(activity, it) }
        }
    }
}
