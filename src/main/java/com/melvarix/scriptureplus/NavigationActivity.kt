/*
 * Shows a tabbed picker for volume, book, chapter and, if a preference allows, verse. Each tab's
 * fragment is built with a callback that writes the pick into AppStatusService, rebuilds the name
 * lists of the tabs below it through the load methods, and then moves to the next tab. The load
 * methods share the cached Realm collections and the ListData lists the fragments display, and
 * each one refreshes the TabPager. Picking a chapter or verse ends the activity, and the
 * overridden finish then opens MainActivity.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.melvarix.scriptureplus.adapter.TabPager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.fragments.navigation.Book
import com.melvarix.scriptureplus.fragments.navigation.Verse
import com.melvarix.scriptureplus.fragments.navigation.Volume
import com.melvarix.scriptureplus.models.SubBook
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.BooksService
import com.melvarix.scriptureplus.service.OptionsService

import io.realm.RealmList
import io.realm.RealmResults

/**
 * Volume and book lists must be loaded before chapters, because loadChapter reads the type of
 * AppStatusService.selectedSubBook.
 */
class NavigationActivity : ApplicationAppCompatActivityWithActionBar() {

    private var _navigationVolume: Volume? = null
    var _navigationSubBook: Book? = null
    var _navigationChapter: com.melvarix.scriptureplus.fragments.navigation.Chapter? = null
    var _navigationVerse: Verse? = null

    /**
     * Read once in onCreate; it fixes whether there are three or four tabs, so tab index 3 and the
     * verse fragment exist only when it is true.
     */
    private var enableNavigationUntilVerse = false
    /**
     * Set by the load methods so that each callback can map a clicked position back to its model
     * object.
     */
    private var _volumes: RealmResults<com.melvarix.scriptureplus.models.Book>? = null
    private var _subBooks: RealmList<SubBook>? = null
    private var _chapters: RealmList<com.melvarix.scriptureplus.models.Chapter>? = null
    private var _verses: RealmList<com.melvarix.scriptureplus.models.Verse>? = null

    /**
     * Each list is cleared and refilled in place rather than replaced, and each is handed to its
     * fragment both at construction and through updateData.
     */
    private val volumeNames = ArrayList<ListData>()
    private val subBookNames = ArrayList<ListData>()
    private val chapterNames = ArrayList<ListData>()
    val verseNames = ArrayList<ListData>()

    private var tabLayout: TabLayout? = null
    private var adapter: TabPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null rather than savedInstanceState stops saved fragments from being restored,
        // so the tabs are always built fresh here.
        super.onCreate(null)
        setContentView(R.layout.activity_navigation)
        actionBarTitle!!.text = resources.getString(R.string.scriptures)

        enableNavigationUntilVerse = AppRun.getPreferenceBoolean("enable_navigation_until_verse", false)!!

        tabLayout = findViewById(R.id.tab_layout)
        tabLayout?.addTab(tabLayout!!.newTab().setText(resources.getString(R.string.scriptures)))
        tabLayout?.addTab(tabLayout!!.newTab().setText(resources.getString(R.string.book)))
        tabLayout?.addTab(tabLayout!!.newTab().setText(resources.getString(R.string.chapter)))
        if(enableNavigationUntilVerse)
            tabLayout?.addTab(tabLayout!!.newTab().setText(resources.getString(R.string.verse)))

        tabLayout?.tabGravity = TabLayout.GRAVITY_FILL

        val context = this
        // The position indexes _volumes, which loadVolumes filled from BooksService.books. The
        // chapter list is rebuilt from the current selectedSubBook, which this callback does not
        // change.
        _navigationVolume = Volume(context, volumeNames, fun (position: Int) {
            AppStatusService.selectedBook = _volumes!![position]
            loadVolumes(BooksService.books)
            loadBooks(_volumes?.get(position)?.sub_books)
            loadChapter(AppStatusService.selectedSubBook?.chapters)
            if(enableNavigationUntilVerse) {
                // selectedChapter is used as an index with no clamping here, unlike in the book
                // callback.
                loadVerse(AppStatusService.selectedSubBook?.chapters!![AppStatusService.selectedChapter!!])
            }
            // Clears the saved chapter and verse selections, so a fresh pick starts with no
            // remembered position.
            AppStatusService.saveAutoSelectorChapter(null)
            AppStatusService.saveAutoSelectorVerse(null)
            // A volume with one book skips the book tab and goes straight to the chapter tab.
            if(_volumes?.get(position)?.sub_books?.size == 1) {
                tabLayout?.getTabAt(2)?.select()
                return
            }
            tabLayout?.getTabAt(1)?.select()
        })

        val activity = this
        _navigationSubBook = Book(context, subBookNames, fun (position:Int) {
            AppStatusService.selectedSubBook = _subBooks!![position]
            loadBooks(_subBooks!!)
            loadChapter(_subBooks?.get(position)?.chapters)
            if(enableNavigationUntilVerse) {
                // The chapter index is clamped to the new book's range. For example, if
                // selectedChapter is 4 and the book has 3 chapters, coerceAtMost(2) loads the
                // verses of the third chapter.
                loadVerse(AppStatusService.selectedSubBook?.chapters!!.let { it[AppStatusService.selectedChapter!!.coerceAtMost(it.size - 1)] })
            }
            AppStatusService.saveAutoSelectorChapter(null)
            AppStatusService.saveAutoSelectorVerse(null)

            // A book with a single chapter opens it directly; otherwise move on to the chapter tab
            val handler = Handler(Looper.getMainLooper())
            // Runs 200 ms later on the main thread. A book with one chapter is picked as chapter
            // 0, and the activity closes.
            handler.postDelayed(fun() {
                if(activity._subBooks?.get(position)?.chapters?.size == 1){
                    setChapter(0)
                    finish()
                    return
                }
                tabLayout?.getTabAt(2)?.select()
            }, 200)
        })

        // setChapter records and logs the pick. Without the verse tab, a chapter pick closes the
        // activity.
        _navigationChapter = com.melvarix.scriptureplus.fragments.navigation.Chapter(context, chapterNames, fun (position: Int) {
            setChapter(position)
            if(enableNavigationUntilVerse) {
                loadVerse(_chapters!![position])
                tabLayout?.getTabAt(3)?.select()
            } else {
                finish()
            }
        })

        _navigationVerse = Verse(context, verseNames, fun (position: Int) {
            // Builds a "name chapter:verse" reference from zero-based indices. With
            // selectedChapter 2 and position 4, it gives "name 3:5".
            val reference: String = AppStatusService.selectedSubBook?.findName()
                .toString() + " " + (AppStatusService.selectedChapter!! + 1) + ":" + (position + 1)
                .toString()
            val url = AppRun.createLocalUrlFromReference(reference)
            // The activity closes first. If the URL is null or empty, no view intent is sent.
            finish()
            if (!url.isNullOrEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        })

        val pager = findViewById<ViewPager>(R.id.pager)

        // The page count comes from the tab count, so it must match the number of addTab calls
        // below: three, or four with verses enabled.
        adapter = TabPager(supportFragmentManager, tabLayout?.tabCount!!)
        adapter?.addTab(_navigationVolume!!)
        adapter?.addTab(_navigationSubBook!!)
        adapter?.addTab(_navigationChapter!!)
        if(enableNavigationUntilVerse)
            adapter?.addTab(_navigationVerse!!)

        // Builds every list from the stored selections. The verse list is loaded even when the
        // verse tab is off, so selectedSubBook and selectedChapter must not be null on entry.
        loadVolumes(BooksService.books)
        loadBooks(AppStatusService.selectedBook?.sub_books)
        loadChapter(AppStatusService.selectedSubBook?.chapters)
        loadVerse(AppStatusService.selectedSubBook?.chapters!![AppStatusService.selectedChapter!!])

        pager.adapter = adapter
        // Swipes update the tab strip, and the listener below makes tab taps move the pager, which
        // keeps the two in step.
        pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        tabLayout?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager.currentItem = tab.position
                if(tab.position == 0) {
                    actionBarTitle!!.text = resources.getString(R.string.scriptures)
                }
                if(tab.position == 1){
                    // The title is replaced only when the volume title is not empty. Otherwise the
                    // previous title stays.
                    if(AppStatusService.selectedBook?.findTitle().toString() != "") {
                        actionBarTitle!!.text = AppStatusService.selectedBook?.findTitle()
                    }
                    _navigationSubBook?.smoothScrollToSelected()
                }
                if(tab.position == 2){
                    if(AppStatusService.selectedSubBook?.findName().toString() != "") {
                        actionBarTitle!!.text = AppStatusService.selectedSubBook?.findName()
                    }
                    _navigationChapter?.smoothScrollToSelected()
                }
                if(tab.position == 3){
                    // Opening the verse tab with no verses loaded closes the activity.
                    if(verseNames.size > 0) {
                        if(AppStatusService.selectedSubBook?.findName().toString() != "") {
                            // With selectedChapter 2, the title reads as the shortened book name
                            // followed by "3".
                            actionBarTitle!!.text = AppRun.getTitleBtnVolume(AppStatusService.selectedSubBook?.findName()!!) + " " + (AppStatusService.selectedChapter!! + 1)
                        }
                        _navigationVerse?.smoothScrollToSelected()
                    } else {  finish() }
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Opens on the last tab: verse if enabled, otherwise chapter.
        if(enableNavigationUntilVerse) {
            pager.currentItem = 3
        } else {
            pager.currentItem = 2
        }
    }

    /**
     * The position indexes _chapters, which the loadChapter call below resets to the selected
     * book's chapters. Any exception from the analytics block is caught and ignored, so a failed
     * log does not interrupt the pick.
     */
    private fun setChapter(position: Int) {
        AppStatusService.selectedChapter = position
        loadChapter(AppStatusService.selectedSubBook?.chapters)
        AppStatusService.saveAutoSelectorChapter(null)
        AppStatusService.saveAutoSelectorVerse(null)
        try {
            val bundle = Bundle()
            // Names are cut to 100 characters before logging.
            bundle.putString("book_name", AppStatusService.selectedSubBook?.findName()!!.take(100))
            bundle.putString("version_name", AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)?.id.toString())
            bundle.putString("volume_name", AppStatusService.selectedBook?.findTitle()!!.take(100))
            bundle.putString("language", OptionsService.language)
            // Logs the chapter number as an integer, with a label made of the parent book name and
            // the chapter number.
            FirebaseEvent.selectContent(bundle, _chapters!![position]?.number!!.toInt(), _chapters!![position]?.parentSubBook?.get(0)?.findName().toString() + " " + _chapters!![position]?.number, "chapter_navigation")
        } catch (e : Exception){ }
    }

    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "Book Selector View", "BookSelectorView", null)
    }

    /**
     * Marks the selected volume by equality. When the selected volume's lds_org is "dc-testament",
     * it also renames the chapter tab to "section".
     */
    private fun loadVolumes(volumes: RealmResults<com.melvarix.scriptureplus.models.Book>?) {
        _volumes = volumes
        volumeNames.clear()
        for (i in 0 until volumes!!.size) {
            val book = volumes[i]
            val isSelected = AppStatusService.selectedBook == book
            if (isSelected) {
                // The tab text is set only for the selected volume, so it follows the current
                // pick.
                tabLayout?.getTabAt(2)?.text = if (book?.lds_org == "dc-testament") resources.getString(R.string.section) else resources.getString(R.string.chapter)
            }
            volumeNames.add(ListData(book?.findTitle().toString(), isSelected))
        }
        adapter?.notifyDataSetChanged()
        _navigationVolume?.updateData(volumeNames)
    }

    private fun loadBooks(subBooks: RealmList<SubBook>?) {
        _subBooks = subBooks
        subBookNames.clear()
        // A book is marked active only if it equals selectedSubBook.
        for(i in subBooks!!.indices){
            val it = subBooks[i]
            val isActive = AppStatusService.selectedSubBook == it
            subBookNames.add(ListData(it?.findName().toString(), isActive))
        }
        adapter?.notifyDataSetChanged()
        _navigationSubBook?.updateData(subBookNames)
    }

    private fun loadChapter(chapters: RealmList<com.melvarix.scriptureplus.models.Chapter>?) {
        _chapters = chapters
        chapterNames.clear()
        for(i in 0 until chapters!!.size) {
            val it  = chapters[i]
            // A chapter is marked active only when its index equals a non-null selectedChapter.
            val isActive = AppStatusService.selectedChapter != null && AppStatusService.selectedChapter == i
            var name = it?.number.toString()
            // For books of the extra type, the label comes from findDs instead of the chapter
            // number.
            if(AppRun.getSubBookTypeExtra() == AppStatusService.selectedSubBook?.type!!) name = it?.findDs().toString()
            val data = ListData(name, isActive)
            data.type = "chapter"
            chapterNames.add(data)
        }
        // The chapter fragment is reloaded only when the book type changes, for example when
        // switching to or from the extra type.
        if(_navigationChapter?.bookType != AppStatusService.selectedSubBook?.type!!) {
            _navigationChapter?.bookType = AppStatusService.selectedSubBook?.type!!
            _navigationChapter?.reload()
        }
        adapter?.notifyDataSetChanged()
        _navigationChapter?.updateData(chapterNames)
    }

    /**
     * Verses are labelled "1" to n by position, and none is marked selected.
     */
    private fun loadVerse(chapter: com.melvarix.scriptureplus.models.Chapter) {
        val verses = BooksService.getVerses(chapter)!!
        _verses?.addAll(verses.subList(0, verses.size))
        verseNames.clear()
        for(i in verses.indices) {
            val data = ListData((i + 1).toString(), false)
            data.type = "verse"
            verseNames.add(data)
        }
        // The adapter is notified before the fragment gets its new list, the same order every load
        // method uses.
        adapter?.notifyDataSetChanged()
        _navigationVerse?.updateData(verseNames)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.header_navigation_menu, menu)
        return true
    }

    /**
     * Shows the label of the selected volume's version for the current language. Tapping it opens
     * the version picker with a slide-left transition. Because the listener is set on every
     * prepare, selectedBook must not be null.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val version = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)
        val optionMenu = menu?.findItem(R.id.version)
        val optionMenuBtn = optionMenu?.actionView?.findViewById<TextView>(R.id.option)
        optionMenuBtn?.text = version?.idLabel()
        optionMenuBtn?.setOnClickListener {
            startActivity(Intent(this, NavigationVersionActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Every call to finish also starts MainActivity with a slide-up transition. This covers the
     * chapter, verse, single-chapter and empty-verse exits.
     */
    override fun finish() {
        super.finish()
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    /**
     * The up button acts as back and returns false.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }
}
