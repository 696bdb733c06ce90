/*
 * Drives a search screen that lists chapter-title matches and suggested phrases as the user types.
 * On the keyboard's search action or a tapped phrase it asks SearchService for grouped results and
 * renders them in up to five sections. getNgrams rebuilds the suggestion list on every edit and
 * installs the click handler, which either jumps to a chapter (stored in AppStatusService before
 * finishing) or runs the full search. loadSearchResult hides every section and passes each result
 * group to a loader chosen by its type. Each loader fills a ListArraySearch adapter, sizes its
 * section from the row count and wires a "more" button that appends later pages to the same list.
 * Verse rows open a pop-up through showModalVerse, which downloads a version's verses when the
 * verse is missing locally and then tries again.
 */
package com.melvarix.scriptureplus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.melvarix.scriptureplus.adapter.list.ListArraySearch
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.models.BookVersion
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.Ngram
import com.melvarix.scriptureplus.models.SearchChapter
import com.melvarix.scriptureplus.models.SubBook
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.models.notes.Speaker
import com.melvarix.scriptureplus.models.notes.VideoObj
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.search.SearchResultGroup
import com.melvarix.scriptureplus.models.search.Verse
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.BooksService
import com.melvarix.scriptureplus.service.NgramService
import com.melvarix.scriptureplus.service.OptionsService
import com.melvarix.scriptureplus.service.SearchChapterService
import com.melvarix.scriptureplus.service.SearchService
import io.realm.RealmResults
import kotlin.KotlinNullPointerException

class SearchActivity : ApplicationAppCompatActivityWithActionBar() {

    /**
     * Suggestion rows shown in dataList: chapter-title matches first, then ngram phrases. Item
     * clicks rely on that order to tell the two kinds apart.
     */
    private var listNgrams: ArrayList<ListData>? = null
    /**
     * Last ngram query result; set back to null when the box is emptied.
     */
    private var ngrams: RealmResults<Ngram>? = null
    private var inputSearch: EditText? = null
    private var adapterList: ListArraySearch? = null
    private var dataList: ListView? = null
    private var mPopupWindow: PopupWindow? = null

    /**
     * One "more" button per result section. Each loader looks its button up again and replaces
     * this reference whenever its section is rendered.
     */
    var result_verse_list_more: TextView? = null
    var result_verse_historical_setting_more: TextView? = null
    var result_verse_insight_more: TextView? = null
    var result_verse_media_more: TextView? = null
    var result_verse_reading_plan_more: TextView? = null

    /**
     * Per-section counters: loadSearchResult bumps all five for every new result set, and each
     * section's "more" click bumps its own.
     */
    private var countLoadVerse = 0
    private var countLoadMedia = 0
    private var countLoadReadingPlan = 0
    private var countLoadInsight = 0
    private var countLoadHistoricalSetting = 0

    /**
     * Wires the search box so every edit refreshes the suggestions and the keyboard's search
     * action runs a full search, then fills the disclaimer. The disclaimer needs
     * AppStatusService.selectedBook and a version for it in OptionsService.language; if either is
     * missing, the !! assertions below throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        supportActionBar?.setCustomView(R.layout.app_bar_search)
        inputSearch = findViewById(R.id.inputSearch)
        dataList = findViewById(R.id.ngrams_list)

        inputSearch?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // Runs after every edit, including the setText done when a phrase is tapped, so
                // the suggestion list is rebuilt then too.
                getNgrams(text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Only IME_ACTION_SEARCH is handled. Returning true consumes it, and every other action
        // returns false so the editor's default handling still runs.
        inputSearch?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                FirebaseEvent.search(v.text.toString())
                // The suggestion list stays disabled while the search runs so a tap cannot start a
                // second search; it is enabled again 1500 ms after the search succeeds.
                dataList?.isEnabled = false
                val hud = CustomSVProgressHUD(this)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                SearchService.searchAllData(v.text.toString(), { moreResults ->
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        dataList?.isEnabled = true
                    }, 1500)
                    // An empty result set leaves the screen as it was, with the suggestion list
                    // still showing and no message.
                    if (moreResults.size > 0) {
                        dataList?.visibility = View.GONE
                        val txt_search_disclaimer: TextView = findViewById(R.id.txt_search_disclaimer)
                        txt_search_disclaimer.visibility = View.GONE
                        val ly_search_results: LinearLayout = findViewById(R.id.ly_search_results)
                        ly_search_results.visibility = View.VISIBLE
                        loadSearchResult(moreResults)
                    }
                }, {
                    // On failure the alert appears 500 ms after the progress view closes, and the
                    // list is enabled 1500 ms after that, 2000 ms in all.
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                        val handler2 = Handler(Looper.getMainLooper())
                        handler2.postDelayed({
                            dataList?.isEnabled = true
                        }, 1500)
                    }, 500)
                })
                return@setOnEditorActionListener true
            }
            false
        }

        // The disclaimer text holds {VERSION} and {VOLUME} placeholders, replaced with the
        // selected version's id and the selected volume's title.
        val disclaimer = resources.getText(R.string.search_disclaimer).toString()
        val volume = AppStatusService.selectedBook!!
        val bookVersion = AppStatusService.getSelectedVersion(volume, OptionsService.language)
        val txt_search_disclaimer: TextView = findViewById(R.id.txt_search_disclaimer)
        txt_search_disclaimer.text = disclaimer.replace("{VERSION}", bookVersion?.id!!)
                .replace("{VOLUME}", volume.findTitle())
    }

    /**
     * Rebuilds the suggestion list for query. Text that is not empty gets chapter titles from
     * SearchChapterService for the selected book and language, then phrases from NgramService, and
     * hides the disclaimer and the results. Null or empty text shows the disclaimer and hides the
     * list and the results. Each call installs a new adapter and click listener, and the listener
     * keeps this call's results and query.
     */
    fun getNgrams(query: String?) {

        if (query != null && query != "") {
            ngrams = NgramService.findNGrams(query)
            listNgrams = ArrayList()

            // Get Chapter Title
            val book = AppStatusService.selectedBook
            // Needs a selected book; a null book id throws here.
            val results: RealmResults<SearchChapter> = SearchChapterService!!.findSearchChapters(query, OptionsService.language, book?.id!!)!!

            for (i in 0 until results.size) {
                val result = results[i]

                // Chapter rows get the same "ngrams" type as phrase rows, so the adapter draws
                // both alike and only the position tells them apart.
                val listData = ListData(label = result?.chapter_name!!.trim(), selected = false)
                listData.type = "ngrams"
                listNgrams?.add(listData)
            }

            val txt_search_disclaimer: TextView = findViewById(R.id.txt_search_disclaimer)
            txt_search_disclaimer.visibility = View.GONE
            val ly_search_results: LinearLayout = findViewById(R.id.ly_search_results)
            ly_search_results.visibility = View.GONE

            // Phrase rows are appended after all chapter rows.
            for (i in 0 until ngrams!!.size) {
                var str = "";
                // Title-cases each space-separated word. For example, "faith and hope" becomes
                // "Faith And Hope " and trim then drops the trailing space.
                ngrams?.get(i)?.text!!.split(" ").toMutableList().forEach { it ->
                    str = str + it.capitalize() + " "
                }
                val listData = ListData(label = str.trim(), selected = false)
                listData.type = "ngrams"
                // Phrase rows carry the ngram quantity, which the click event reports; chapter
                // rows keep the default qt.
                listData.qt = ngrams?.get(i)?.quantity!!
                listNgrams?.add(listData)
            }

            adapterList = ListArraySearch(this, listNgrams!!, R.layout.template_listview_simple)
            dataList?.adapter = adapterList

            dataList?.let {
                it.setOnItemClickListener { _, _, position, _ ->
                    FirebaseEvent.search(inputSearch?.text.toString())
                    // Rows 0 to results.size - 1 are chapter titles and the rest are phrases. With
                    // 3 chapter matches and 5 phrases, position 2 opens a chapter and position 3
                    // searches for the first phrase.
                    if (results.size > 0 && position+1 <= results.size){
                        // Looks up the chapter's sub-book and stores it and the chapter index in
                        // AppStatusService, then finishes. finish runs even when no sub-book is
                        // found, and then the stored selection stays unchanged.
                        val subBook: SubBook? = BooksService.getSubBookById(results[position]?.book_id!!)
                        if (subBook != null) {
                            FirebaseEvent.suggestedListClick(query, results[position]?.chapter_name!!.trim(), null, "scripture_references")

                            // find index
                            AppStatusService.selectedSubBook = subBook
                            // Scans every chapter. selectedChapter becomes the index of the last
                            // chapter whose number matches and keeps its old value if none match.
                            for (z in 0 until subBook.chapters.size) {
                                val chapter = subBook.chapters[z] as Chapter?
                                if (chapter != null && results[position] != null) {
                                    if (chapter.number == results[position]?.chapter_number) {
                                        AppStatusService.selectedChapter = z
                                    }
                                }
                            }
                        }
                        // Goes through the finish override below, so the screen closes with the
                        // slide-up animation.
                        finish()
                    }else {
                        dataList?.isEnabled = false
                        // The same position indexes listNgrams, because chapter rows come first
                        // there too; the label is the title-cased phrase.
                        val suggestion = listNgrams?.get(position)?.label
                        val inputValue = suggestion.toString()
                        val quantity = listNgrams?.get(position)?.qt

                        // setText fires the TextWatcher, so getNgrams runs again with the phrase
                        // and redraws the suggestion list before the search below returns.
                        inputSearch?.setText(inputValue, TextView.BufferType.EDITABLE)

                        val hud = CustomSVProgressHUD(this)
                        hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                        // Analytics errors are swallowed so they cannot stop the search.
                        try {
                            FirebaseEvent.suggestedListClick(query, inputValue.toString(), quantity, "text")
                        } catch (err: Exception) {}

                        SearchService.searchAllData(inputValue, { moreResults ->
                            hud.dismiss()
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                dataList?.isEnabled = true
                            }, 1500)
                            // Renders results the same way as the keyboard search in onCreate.
                            if (moreResults.size > 0) {
                                dataList?.visibility = View.GONE
                                val txt_search_disclaimer: TextView = findViewById(R.id.txt_search_disclaimer)
                                txt_search_disclaimer.visibility = View.GONE
                                val ly_search_results: LinearLayout = findViewById(R.id.ly_search_results)
                                ly_search_results.visibility = View.VISIBLE
                                loadSearchResult(moreResults)
                            }
                        }, {
                            hud.dismiss()
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                                val handler2 = Handler(Looper.getMainLooper())
                                handler2.postDelayed({
                                    dataList?.isEnabled = true
                                }, 1500)
                            }, 500)
                        })
                    }
                }
            }
            // The list is shown again for every query that is not empty, even after results were
            // displayed.
            dataList?.visibility = View.VISIBLE
        } else {
            ngrams = null
            val txt_search_disclaimer: TextView = findViewById(R.id.txt_search_disclaimer)
            txt_search_disclaimer.visibility = View.VISIBLE
            val ly_search_results: LinearLayout = findViewById(R.id.ly_search_results)
            ly_search_results.visibility = View.GONE
            dataList?.visibility = View.GONE
        }
    }

    /**
     * Renders one search response. It hides the keyboard and all five sections, then shows only
     * the sections whose group type appears. Groups of any other type are skipped. A type that
     * appears twice is rendered twice, and the second rendering replaces the first one's adapter
     * and listeners.
     */
    fun loadSearchResult(searchResults: ArrayList<SearchResultGroup>) {
        countLoadVerse++
        countLoadMedia++
        countLoadReadingPlan++
        countLoadInsight++
        countLoadHistoricalSetting++

        // Hide keyboard
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Needs a focused view: currentFocus is asserted non-null, and with nothing focused this
        // throws before anything is rendered.
        imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)

        val ly_search_scriptures: LinearLayout = findViewById(R.id.ly_search_scriptures)
        ly_search_scriptures.visibility = View.GONE
        val ly_search_media: LinearLayout = findViewById(R.id.ly_search_media)
        ly_search_media.visibility = View.GONE
        val ly_search_insights: LinearLayout = findViewById(R.id.ly_search_insights)
        ly_search_insights.visibility = View.GONE
        val ly_search_historical_setting: LinearLayout = findViewById(R.id.ly_search_historical_setting)
        ly_search_historical_setting.visibility = View.GONE
        val ly_search_reading_plan: LinearLayout = findViewById(R.id.ly_search_reading_plan)
        ly_search_reading_plan.visibility = View.GONE

        for (result in searchResults) {
            when (result.type) {
                "verses" -> {
                    loadScriptures(result)
                }
                "medias" -> {
                    loadMedia(result)
                }
                "insights" -> {
                    loadInsights(result)
                }
                "historicalSetting" -> {
                    loadHistoricalSetting(result)
                }
                "readingPlan" -> {
                    loadReadingPlan(result)
                }
            }
        }
    }

    /**
     * Returns a section height in pixels for the given rows of row_height dp plus 50 dp. For
     * example, 10 rows of 80 dp give 850 dp, which is 1700 px at a display density of 2.0.
     */
    fun getDimensionDp(listSearchInsights: ArrayList<ListData>, row_height: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (listSearchInsights.size * row_height + 50).toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Shows the reading-plan section with its total and the group's first page, and sizes the
     * section from the row count. The more button appends later pages to the same list and
     * adapter, and a row tap opens the plan's detail screen.
     */
    private fun loadReadingPlan(result: SearchResultGroup) {
        result_verse_reading_plan_more = findViewById(R.id.result_verse_reading_plan_more)
        result_verse_reading_plan_more?.visibility = View.GONE
        val ly_search_reading_plan: LinearLayout = findViewById(R.id.ly_search_reading_plan)
        ly_search_reading_plan.visibility = View.VISIBLE

        val txt_search_reading_plan: TextView = findViewById(R.id.txt_search_reading_plan)
        // The header shows the group's total, not the rows loaded. For example, a total of 25
        // reads "(25)" even when only 10 rows are listed.
        txt_search_reading_plan.text = resources.getString(R.string.readingPlans) + " (" + result.total + ")"

        val listSearchReadingPlan = ArrayList<ListData>()
        for (readingPlan in result.results) {
            val listData = ListData(label = "", selected = false)
            listData.type = "search_reading_plan"
            listData.model = readingPlan
            listSearchReadingPlan.add(listData)
        }

        result_verse_reading_plan_more?.visibility = View.GONE
        // The first page's no_more_result flag decides whether the button shows; after each later
        // page, the loaded count compared with result.total decides.
        if (!result.no_more_result) {
            result_verse_reading_plan_more?.visibility = View.VISIBLE
        }

        // The height is set on the whole section layout's params, not on the ListView, at 80 dp
        // per row.
        val result_reading_plan_list_height = ly_search_reading_plan.getLayoutParams()
        result_reading_plan_list_height?.height = getDimensionDp(listSearchReadingPlan, 80)
        val adapter = ListArraySearch(this, listSearchReadingPlan, R.layout.template_listview_search_reading_plan)
        val result_reading_plan_list: ListView? = findViewById(R.id.result_reading_plan_list)
        result_reading_plan_list?.adapter = adapter

        result_verse_reading_plan_more?.let {
            it.setOnClickListener {
                countLoadReadingPlan++
                FirebaseEvent.resultListAction("view_more", "readingPlan")
                val hud = CustomSVProgressHUD(this)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                // Passes the number of rows already listed and SearchService.size, along with the
                // box's current text. If the box was edited after the first search, the next page
                // comes from the edited text.
                SearchService.searchDataReadingPlan(OptionsService.language, inputSearch?.text.toString(), listSearchReadingPlan.size, SearchService!!.size, { moreResult ->
                    for (readingPlan in moreResult.results) {
                        val listData = ListData(label = "", selected = false)
                        listData.type = "search_reading_plan"
                        listData.model = readingPlan
                        listSearchReadingPlan.add(listData)
                    }

                    adapter.updateList(listSearchReadingPlan)
                    adapter.notifyDataSetChanged()
                    result_verse_reading_plan_more?.visibility = View.GONE
                    // result.total comes from the first response. With a total of 25 and 10 rows
                    // per page, the button stays after 20 rows and hides once a third page brings
                    // the list to 25.
                    if (result.total > listSearchReadingPlan.size) {
                        result_verse_reading_plan_more?.visibility = View.VISIBLE
                    }

                    val result_reading_plan_list_height_more = ly_search_reading_plan.getLayoutParams()
                    // After each extra page the height is recomputed at 81 dp per row, against 80
                    // for the first page.
                    result_reading_plan_list_height_more?.height = getDimensionDp(listSearchReadingPlan, 81)

                    hud.dismiss()
                }, {
                    // A failed page leaves the list and the button as they were and only shows the
                    // alert 500 ms later.
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                    }, 500)
                })
            }
        }

        result_reading_plan_list?.let {
            it.setOnItemClickListener { _, _, position, _ ->
                val objName = listSearchReadingPlan[position].model!!::class.java.name
                if (objName.contains("Plan")) {
                    val intent = Intent(this, SearchDetailReadingPlanActivity::class.java)
                    intent.putExtra("readingPlan", listSearchReadingPlan[position].model!! as Plan)
                    this.startActivity(intent)
                }
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }

    }

    /**
     * Shows the historical-setting section with its total and first page, at 80 dp per row. Paging
     * works as in the reading-plan section, and a row opens a place or a speaker detail screen
     * depending on the model's class.
     */
    private fun loadHistoricalSetting(result: SearchResultGroup) {
        result_verse_historical_setting_more = findViewById(R.id.result_verse_historical_setting_more)
        result_verse_historical_setting_more?.visibility = View.GONE
        val ly_search_historical_setting: LinearLayout = findViewById(R.id.ly_search_historical_setting)
        ly_search_historical_setting.visibility = View.VISIBLE

        val txt_search_historical_setting: TextView = findViewById(R.id.txt_search_historical_setting)
        txt_search_historical_setting.text = resources.getString(R.string.bv_historical) + " (" + result.total + ")"

        val listSearchOldHistory = ArrayList<ListData>()
        for (historical in result.results) {
            val listData = ListData(label = "", selected = false)
            listData.type = "search_historical_setting"
            listData.model = historical
            listSearchOldHistory.add(listData)
        }

        result_verse_historical_setting_more?.visibility = View.GONE
        // The first page's flag decides the button here; after later pages, the count compared
        // with result.total decides.
        if (!result.no_more_result) {
            result_verse_historical_setting_more?.visibility = View.VISIBLE
        }

        val result_historical_setting_list_height = ly_search_historical_setting.getLayoutParams()
        result_historical_setting_list_height?.height = getDimensionDp(listSearchOldHistory, 80)
        val adapter = ListArraySearch(this, listSearchOldHistory, R.layout.template_listview_search_historical_setting)
        val result_historical_setting_list: ListView? = findViewById(R.id.result_historical_setting_list)
        result_historical_setting_list?.adapter = adapter

        result_verse_historical_setting_more?.let {
            it.setOnClickListener {
                countLoadHistoricalSetting++
                FirebaseEvent.resultListAction("view_more", "historicalSetting")

                val hud = CustomSVProgressHUD(this)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                // Sends the current row count, SearchService.size and the box's current text, as
                // the other sections do.
                SearchService.searchDataHistoricalSetting(OptionsService.language, inputSearch?.text.toString(), listSearchOldHistory.size, SearchService!!.size, { moreResult ->
                    for (historical in moreResult.results) {
                        val listData = ListData(label = "", selected = false)
                        listData.type = "search_historical_setting"
                        listData.model = historical
                        listSearchOldHistory.add(listData)
                    }

                    adapter.updateList(listSearchOldHistory)
                    adapter.notifyDataSetChanged()
                    result_verse_historical_setting_more?.visibility = View.GONE
                    if (result.total > listSearchOldHistory.size) {
                        result_verse_historical_setting_more?.visibility = View.VISIBLE
                    }

                    val result_historical_setting_list_height = ly_search_historical_setting.getLayoutParams()
                    result_historical_setting_list_height?.height = getDimensionDp(listSearchOldHistory, 81)

                    hud.dismiss()
                }, {
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                    }, 500)
                })
            }
        }

        result_historical_setting_list?.let {
            it.setOnItemClickListener { _, _, position, _ ->
                val objName = listSearchOldHistory[position].model!!::class.java.name
                if (objName.contains("GeoLocation")) {
                    val intent = Intent(this, SearchDetailHistoricalSettingActivity::class.java)
                    intent.putExtra("geoLocation", listSearchOldHistory[position].model!! as GeoLocation)
                    this.startActivity(intent)
                } else if (objName.contains("Speaker")) {
                    val intent = Intent(this, SearchDetailSpeakerActivity::class.java)
                    intent.putExtra("speaker", listSearchOldHistory[position].model!! as Speaker)
                    this.startActivity(intent)
                }
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }
    }

    /**
     * Shows the insights section with its total and first page, at 80 dp per row, with the same
     * paging as the other sections. A row opens SearchDetailInsightActivity with the model under
     * an extra key chosen by its class.
     */
    private fun loadInsights(result: SearchResultGroup) {
        result_verse_insight_more = findViewById(R.id.result_verse_insight_more)
        result_verse_insight_more?.visibility = View.GONE
        val ly_search_insights: LinearLayout = findViewById(R.id.ly_search_insights)
        ly_search_insights.visibility = View.VISIBLE

        val txt_search_insights: TextView = findViewById(R.id.txt_search_insights)
        txt_search_insights.text = resources.getString(R.string.insights) + " (" + result.total + ")"

        val listSearchInsights = ArrayList<ListData>()
        for (insight in result.results) {
            val listData = ListData(label = "", selected = false)
            listData.type = "search_insights"
            listData.model = insight
            listSearchInsights.add(listData)
        }

        result_verse_insight_more?.visibility = View.GONE
        if (!result.no_more_result) {
            result_verse_insight_more?.visibility = View.VISIBLE
        }

        val result_insight_list_height = ly_search_insights.getLayoutParams()
        result_insight_list_height?.height = getDimensionDp(listSearchInsights, 80)
        val adapter = ListArraySearch(this, listSearchInsights, R.layout.template_listview_search_insight)
        val result_insight_list: ListView? = findViewById(R.id.result_insight_list)
        result_insight_list?.adapter = adapter

        result_verse_insight_more?.let {
            it.setOnClickListener {
                countLoadInsight++
                FirebaseEvent.resultListAction("view_more", "insights")
                val hud = CustomSVProgressHUD(this)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                // Fetches the next insights page for the box's current text, offset by the rows
                // already listed.
                SearchService.searchDataInsights(OptionsService.language, inputSearch?.text.toString(), listSearchInsights.size, SearchService!!.size, { moreResult ->
                    for (insight in moreResult.results) {
                        val listData = ListData(label = "", selected = false)
                        listData.type = "search_insights"
                        listData.model = insight
                        listSearchInsights.add(listData)
                    }

                    adapter.updateList(listSearchInsights)
                    adapter.notifyDataSetChanged()
                    result_verse_insight_more?.visibility = View.GONE
                    if (result.total > listSearchInsights.size) {
                        result_verse_insight_more?.visibility = View.VISIBLE
                    }
                    val result_insight_list_height = ly_search_insights.getLayoutParams()
                    result_insight_list_height?.height = getDimensionDp(listSearchInsights, 81)

                    hud.dismiss()
                }, {
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                    }, 500)
                })
            }
        }

        result_insight_list?.let {
            it.setOnItemClickListener { _, _, position, _ ->
                val intent = Intent(this, SearchDetailInsightActivity::class.java)
                val objName = listSearchInsights[position].model!!::class.java.name
                // Checked in the order Quote, KnoWhy, QA, PGPinsightPost, and the first substring
                // found wins.
                if (objName.contains("Quote")) {
                    intent.putExtra("quote", listSearchInsights[position].model!! as Quote)
                } else if (objName.contains("KnoWhy")) {
                    intent.putExtra("knowhy", listSearchInsights[position].model!! as KnoWhy)
                } else if (objName.contains("QA")) {
                    intent.putExtra("qa", listSearchInsights[position].model!! as QA)
                } else if (objName.contains("PGPinsightPost")) {
                    intent.putExtra("pgpinsightPost", listSearchInsights[position].model!! as PGPinsightPost)
                }
                this.startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }

    }

    /**
     * Shows the media section with its total and first page, at 80 dp per row, with the same
     * paging as the other sections. A row opens the image or the video detail screen depending on
     * the model's class.
     */
    private fun loadMedia(result: SearchResultGroup) {
        result_verse_media_more = findViewById(R.id.result_verse_media_more)
        result_verse_media_more?.visibility = View.GONE
        val ly_search_media: LinearLayout = findViewById(R.id.ly_search_media)
        ly_search_media.visibility = View.VISIBLE

        val txt_search_media: TextView = findViewById(R.id.txt_search_media)
        txt_search_media.text = resources.getString(R.string.media) + " (" + result.total + ")"

        val listSearchMedia = ArrayList<ListData>()
        for (media in result.results) {
            val listData = ListData(label = "", selected = false)
            listData.type = "search_media"
            listData.model = media
            listSearchMedia.add(listData)
        }

        // The button was already hidden above, so only this flag can show it here.
        if (!result.no_more_result) {
            result_verse_media_more?.visibility = View.VISIBLE
        }

        val result_media_list_height = ly_search_media.getLayoutParams()
        result_media_list_height?.height = getDimensionDp(listSearchMedia, 80)
        val adapter = ListArraySearch(this, listSearchMedia, R.layout.template_listview_search_media)
        val result_media_list: ListView? = findViewById(R.id.result_media_list)
        result_media_list?.adapter = adapter

        result_verse_media_more?.let {
            it.setOnClickListener {
                FirebaseEvent.resultListAction("view_more", "media")
                countLoadMedia++
                val hud = CustomSVProgressHUD(this)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                // Sends the number of media rows already listed as the offset for the next page.
                SearchService.searchDataMedia(OptionsService.language, inputSearch?.text.toString(), listSearchMedia.size, SearchService!!.size, { moreResult ->
                    for (media in moreResult.results) {
                        val listData = ListData(label = "", selected = false)
                        listData.type = "search_media"
                        listData.model = media
                        listSearchMedia.add(listData)
                    }

                    adapter.updateList(listSearchMedia)
                    adapter.notifyDataSetChanged()
                    result_verse_media_more?.visibility = View.GONE
                    if (result.total > listSearchMedia.size) {
                        result_verse_media_more?.visibility = View.VISIBLE
                    }
                    val result_media_list_height = ly_search_media.getLayoutParams()
                    result_media_list_height?.height = getDimensionDp(listSearchMedia, 81)

                    hud.dismiss()
                }, {
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                    }, 500)
                })
            }
        }

        result_media_list?.let {
            it.setOnItemClickListener { _, _, position, _ ->
                val objName = listSearchMedia[position].model!!::class.java.name
                // MediaImage is tested before VideoObj; other classes start nothing.
                if (objName.contains("MediaImage")) {
                    val intent = Intent(this, SearchDetailImageActivity::class.java)
                    intent.putExtra("media", listSearchMedia[position].model!! as MediaImage)
                    this.startActivity(intent)
                } else if (objName.contains("VideoObj")) {
                    val intent = Intent(this, SearchDetailVideoActivity::class.java)
                    intent.putExtra("videoObj", listSearchMedia[position].model!! as VideoObj)
                    this.startActivity(intent)
                }

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }

    }

    /**
     * Shows the scripture section with its total and first page. Rows are sized at 90 dp, then 91
     * dp after each extra page, and a row tap opens the verse pop-up.
     */
    private fun loadScriptures(result: SearchResultGroup) {
        result_verse_list_more = findViewById(R.id.result_verse_list_more)
        result_verse_list_more?.visibility = View.GONE
        val ly_search_scriptures: LinearLayout = findViewById(R.id.ly_search_scriptures)
        ly_search_scriptures.visibility = View.VISIBLE

        val txt_search_scriptures: TextView = findViewById(R.id.txt_search_scriptures)
        txt_search_scriptures.text = resources.getString(R.string.scriptures) + " (" + result.total + ")"

        val listSearchVerses = ArrayList<ListData>()

        for (verse in result.results) {
            val listData = ListData(label = "", selected = false)
            listData.type = "search_verses"
            listData.model = verse
            listSearchVerses.add(listData)
        }

        result_verse_list_more?.visibility = View.GONE
        if (!result.no_more_result) {
            result_verse_list_more?.visibility = View.VISIBLE
        }

        val adapterSearchVerses = ListArraySearch(this, listSearchVerses, R.layout.template_listview_search_verses)
        val result_verse_list: ListView? = findViewById(R.id.result_verse_list)
        val result_verse_list_height = ly_search_scriptures.getLayoutParams()
        // For example, 5 verses give 5 × 90 + 50 = 500 dp of section height.
        result_verse_list_height?.height = getDimensionDp(listSearchVerses, 90)
        result_verse_list?.adapter = adapterSearchVerses

        // on more load
        result_verse_list_more?.let {
            it.setOnClickListener {
                FirebaseEvent.resultListAction("view_more", "scriptures")
                countLoadVerse++
                val hud = CustomSVProgressHUD(this)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                // Asks for the next verse page for the box's current text, passing the rows
                // already listed and SearchService.size.
                SearchService.searchDataVerses(OptionsService.language, inputSearch?.text.toString(), listSearchVerses.size, SearchService!!.size, { moreResult ->
                    for (verse in moreResult.results) {
                        val listData = ListData(label = "", selected = false)
                        listData.type = "search_verses"
                        listData.model = verse
                        listSearchVerses.add(listData)
                    }

                    adapterSearchVerses.updateList(listSearchVerses)
                    adapterSearchVerses.notifyDataSetChanged()
                    result_verse_list_more?.visibility = View.GONE
                    // With a total of 12 and 10 rows shown, a page of 2 brings the list to 12 and
                    // hides the button.
                    if (result.total > listSearchVerses.size) {
                        result_verse_list_more?.visibility = View.VISIBLE
                    }
                    val result_verse_list_height_more = ly_search_scriptures.getLayoutParams()
                    result_verse_list_height_more?.height = getDimensionDp(listSearchVerses, 91)

                    hud.dismiss()
                }, {
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
                    }, 500)
                })
            }
        }

        // on row click
        result_verse_list?.let {
            it.setOnItemClickListener { _, _, position, _ ->
                showModalVerse(listSearchVerses[position].model!! as Verse)
            }
        }
    }


    /**
     * Shows a pop-up holding the local copy of the hit's verse, titled with the chapter name and
     * verse number; for example, chapter name "X 5" and verse 14 give "X 5:14". The pop-up's
     * action stores "search" as the verseReferrer preference and opens MainActivity at the
     * sub-book's lds_org, chapter and verse.
     */
    fun showModalVerse(verseData: Verse) {
        try {
            val verses = ArrayList<com.melvarix.scriptureplus.models.Verse>()
            val verse = BooksService.getVerseById(verseData.verse_id)
            // When the verse is not in local storage, this !! throws, and the
            // NullPointerException branch below handles it. That branch treats the failure
            // as verses not yet loaded for that version.
            verses.add(verse!!)

            // The pop-up is anchored to the window's content view.
            VerseWindow(this, R.layout.template_modal_search_verse, window.decorView.findViewById(android.R.id.content), verseData.verse_number, verseData.chapterName + ":" + verseData.verse_number, verses, {
                val subBook: SubBook? = BooksService.getSubBookById(verseData.book_id)
                AppRun.setPreferenceString("verseReferrer", "search")
                val newIntent = Intent(this, MainActivity::class.java)
                newIntent.putExtra("sub_book", subBook?.lds_org)
                newIntent.putExtra("chapter", verseData.chapter_number)
                newIntent.putExtra("verse", verseData.verse_number)
                startActivity(newIntent)
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            })
        } catch (e: NullPointerException) {
            // Finds the hit's version within its volume by version_id. Only a version found with
            // verses_loaded false starts a download.
            var bookData: BookVersion? = null
            val findBook = BooksService.getBook(verseData.volume_id)

            if(findBook != null){
                bookData = findBook.versions?.find { it.id == verseData.version_id }
            }

            // When the volume or version is not found, or its verses are already marked loaded, no
            // pop-up appears and only the stack trace is printed.
            if(bookData != null && !bookData.verses_loaded){
                val hud = CustomSVProgressHUD(this)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                // After a successful load, showModalVerse runs again 500 ms later. A sync failure
                // shows the syncError alert instead.
                BooksService.loadVerses(bookData, false, {
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        showModalVerse(verseData)
                    }, 500)
                }, {
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        CustomAlert(this, "Error", resources.getString(R.string.syncError)).show()
                    }, 500)
                })
            }

            e.printStackTrace()
        } catch (e: Exception) {
            // Any other exception is only printed, and the tap shows nothing.
            e.printStackTrace()
        }
    }

    /**
     * Every close of this screen, including a chapter pick in getNgrams, uses the slide-up
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    /**
     * Up navigation is routed to the back handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the popup on the way out if one was set.
        mPopupWindow?.dismiss()
    }

    /**
     * Reports the screen view each time the screen comes to the foreground, including on return
     * from a detail screen.
     */
    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "Search View", "SearchView", null)
    }
}
