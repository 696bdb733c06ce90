/*
 * Hosts the chapter reader. A ViewPager holds up to three BookFragment pages (previous, current
 * and next chapter) around the chapter selected in AppStatusService, alongside a drawer menu, a
 * title button and a StudyPanel that shows content for one verse. resume() reads the selected
 * sub-book, chapter index and version from AppStatusService, refreshes the title and calls
 * loadFragment() to rebuild the pages. A swipe or a fragment callback goes through loadSlides() or
 * setLocalChapter(), which write the new chapter back to AppStatusService. prepareFromLink() turns
 * deep links and intent extras into that same state, and the companion object shares the live
 * instance and a pending scroll target that showToPosition() consumes and then resets.
 */
package com.melvarix.scriptureplus

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonArray
import com.melvarix.scriptureplus.adapter.BookViewPager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivity
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.LeftSideMenu
import com.melvarix.scriptureplus.fragments.BookFragment
import com.melvarix.scriptureplus.modal.CheckRegister
import com.melvarix.scriptureplus.models.BookVersion
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.SubBook
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.BooksService
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.OptionsService
import com.melvarix.scriptureplus.service.SubscriptionService
import com.melvarix.scriptureplus.service.UsersService
import com.melvarix.scriptureplus.study_panel.StudyPanel

import jp.wasabeef.blurry.Blurry

class MainActivity : ApplicationAppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * The companion holds a reference to the activity itself, which is why the static-field lint
     * warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    companion object {
        /**
         * Assigned at the start of onCreate. Any static caller such as clearMarker throws if it
         * runs before that.
         */
        lateinit var instance: MainActivity

        var actionBarTitle: TextView? = null
        /**
         * The pending search target. prepareFromLink and prepareFromMemory write the verse text
         * and id. showToPosition scrolls to searchPosition/searchOffSet and, 300 ms later, resets
         * all four fields, so an empty string, null and zeros mean no target.
         */
        var searchVerse: String = ""
        var searchVerseId: Int? = null
        var searchPosition = 0
        var searchOffSet = 0

        /**
         * Clears the marker in the fragment shown on the current pager page, starting from that
         * list's first visible row, and runs callback when the fragment reports it is done. The !!
         * operators throw if the adapter has no fragment list, the pager is missing or the
         * fragment's layout manager is not yet set.
         */
        fun clearMarker(callback: () -> Unit) {
            val fragmentList = instance.adapter.getFragmentList()
            val fragment = fragmentList!![instance.viewPager?.currentItem!!] as BookFragment
            val linearLayout = fragment.linearLayout

            fragment.clearMarker(linearLayout?.findFirstVisibleItemPosition()!!) {
                callback()
            }
        }
    }

    var chapter: Chapter? = null
    var version: BookVersion? = null
    var subBook: SubBook? = null
    var selectedVerse: Verse? = null
    /**
     * True while loadFragment rebuilds the pages and for 200 ms afterwards. This keeps
     * onPageSelected from treating those programmatic page changes as a user swipe.
     */
    private var onLoad = false

    lateinit var drawer: DrawerLayout
    private lateinit var toggle: ActionBarDrawerToggle

    /**
     * A single adapter for the activity's lifetime. Every rebuild clears its fragment list and
     * refills it.
     */
    val adapter = BookViewPager(supportFragmentManager)
    /**
     * Created once in onCreate and reused by loadFragment for the previous, current and next
     * slots. loadSlides builds new fragments instead.
     */
    private var f0: BookFragment? = null
    private var f1: BookFragment? = null
    private var f2: BookFragment? = null
    private var viewPager: ViewPager? = null

    private var btnVolume: Button? = null
    /**
     * The label shown on btnVolume: "name number" for ordinary sub-books, or findDs() for the
     * extra type.
     */
    private var titleVolume: String? = null

    val studyPanel = StudyPanel()

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState keeps the framework from restoring old
        // fragments, so the pages always come from AppStatusService.
        super.onCreate(null)

        // On API 28 and later, WebView needs a separate data directory per process. When this runs
        // outside the default process, a suffix named after the process is set. The call must
        // happen before any WebView exists in the process, so it comes first, and its exceptions
        // are ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            try {
                val processName = AppRun.getProcessName(this)
                val defaultProcessName = "com.melvarix.scriptureplus"
                if (processName != null) {
                    if (processName != defaultProcessName) {
                        WebView.setDataDirectorySuffix(processName);
                    }
                }
            } catch (e: Exception) {
            }
        }

        // Activity
        instance = this

        // Runs before the layout exists. Its useful effect here is the state it writes into
        // AppStatusService and the search fields, which the later resume() call reads.
        prepareFromLink(intent)
        setContentView(R.layout.activity_main)

        // region Left Side Menu
        val toolbar: Toolbar = findViewById(R.id.toolbar_main)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        drawer = findViewById(R.id.drawer_layout)
        // The content slides along with the drawer (see onDrawerSlide), so the scrim is made
        // transparent rather than dimming it.
        drawer.setScrimColor(Color.TRANSPARENT)

        // This toggle is tied to the toolbar and provides the menu icon. onPostCreate and
        // onConfigurationChanged keep its state in sync.
        toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.elevation = 0f
        drawer.elevation = 0f

        // Left side menu animation
        val lyMainContent: LinearLayout = findViewById(R.id.ccontent)
        // A second toggle with no toolbar, used only for its slide callbacks.
        val actionBarDrawerToggle: ActionBarDrawerToggle = object : ActionBarDrawerToggle(
            this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                // The offset runs from 0 (closed) to 1 (open). For example, a 300 px drawer at 0.5
                // gives a 150 px shift, so the toolbar and content track the drawer's edge.
                val slideX = drawerView.width * slideOffset
                toolbar.translationX = slideX
                lyMainContent.translationX = slideX
            }
        }

        drawer.addDrawerListener(toggle)
        drawer.addDrawerListener(actionBarDrawerToggle)
        val navView: NavigationView = findViewById(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)
        navView.elevation = 0f
        navView.outlineProvider = null
        // endregion

        btnVolume = findViewById(R.id.btn_volume)
        // Opens the volume navigation screen. When the user returns, onResume detects a changed
        // selection and rebuilds the pages.
        btnVolume?.setOnClickListener {
            startActivity(Intent(this, NavigationActivity::class.java))
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down)
        }

        // For a logged-in user, subscription 1 is first looked up locally. If it is absent, all
        // subscriptions are fetched for the username, and an empty result shows the CheckRegister
        // modal after one second on the main looper. The error callback is empty.
        if (UsersService.isLoggedIn()) {
            val user = UsersService.getCurrentUser()
            val subscription = SubscriptionService.getSubscription(1)

            if (subscription == null) {
                SubscriptionService.getAllSubscription(
                    user!!.username,
                    { result: JsonArray ->
                        if (result.size() < 1) {
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                modalCheckRegister = CheckRegister(this@MainActivity)
                                modalCheckRegister?.show()
                            }, 1000)
                        }
                    }
                ) {}
            } else {
                // A local subscription with an empty language is saved again with its same
                // subscribed flag. Any exception here is ignored.
                try {
                    val subLanguage = subscription.language

                    if (subLanguage == "") {
                        SubscriptionService.save(
                            user!!.username,
                            1,
                            subscription.subscribed, {}
                        ) {}
                    }
                } catch (ex: Exception) {
                }
            }
        }

        // Load fragments
        f0 = BookFragment {
            setLocalChapter(it, true)
        }
        f1 = BookFragment {
            setLocalChapter(it, true)
        }
        f2 = BookFragment {
            setLocalChapter(it, true)
        }

        // Load chapter
        subBook = AppStatusService.selectedSubBook
        // selectedChapter is an index into the sub-book's chapter list, not a chapter number. The
        // !! throws if it is unset.
        chapter = subBook?.chapters?.get(AppStatusService.selectedChapter!!)

        // Load viewpager
        viewPager = findViewById(R.id.bookPager)
        // Captured by the listener below. It blocks a second rebuild while one is pending or
        // running.
        var onExecution = false
        this.viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // After a user swipe, the pages are rebuilt around the chapter of the selected page,
            // so it becomes the middle page again. For example, swiping from page 1 to page 2
            // calls loadSlides on the next chapter. That call's own currentItem change fires this
            // method again while onExecution is still true, so it is ignored. The 125 ms delay
            // lets the swipe settle first.
            override fun onPageSelected(position: Int) {

                if (!onLoad && !onExecution) {
                    onExecution = true

                    val fragmentList = adapter.getFragmentList()
                    val f = (fragmentList!![position] as BookFragment)

                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        loadSlides(f.chapter!!)
                        onExecution = false
                    }, 125)
                }
            }
        })

        // Preparar valores de la pagina
        resume()

        // Its Handler().post in prepareFromMemory delays the study-panel load until after this
        // initialization.
        studyPanel.initialize(this)

        BooksService.checkTitlesVolumes()
    }

    /**
     * Restores the last-read position only when the autoselector chapter belongs to the sub-book
     * currently selected. The loops find the chapter's index by number and the verse by id, then
     * set the search verse and post the study-panel load. The title uses the 1-based position, so
     * the verse at index 4 is labelled ":5". For the extra type, findDs() replaces "name number".
     * If several chapters share a number, the last match sets selectedChapter.
     */
    private fun prepareFromMemory() {
        // Load chapter and last verse read
        this.subBook = AppStatusService.selectedSubBook

        val appStatus = AppStatusService.getAppStatus()
        val auto_sub_book = appStatus.autoselector_chapter?.parentSubBook?.first()
        val auto_verse = appStatus.autoselector_verse

        if (auto_sub_book != null) {
            if (this.subBook != null) {
                if (auto_sub_book.id == this.subBook!!.id) {
                    this.chapter = appStatus.autoselector_chapter

                    for (ch in 0 until auto_sub_book.chapters.size) {
                        val currentChapter = auto_sub_book.chapters.get(ch)
                        if (currentChapter?.number == this.chapter?.number) {

                            AppStatusService.selectedChapter = ch

                            val verses = BooksService.getVerses(currentChapter!!)

                            for (v in 0 until verses!!.size) {
                                val verse = verses[v]
                                if (verse?.id == auto_verse?.id) {

                                    searchVerse = verse?.text.toString()
                                    searchVerseId = verse?.id

                                    var titleVolume = ""

                                    if (currentChapter!!.parentSubBook?.first()?.type == AppRun.subBookTypeExtra) {
                                        titleVolume = "${currentChapter.findDs()}:${v + 1}"
                                    } else {
                                        titleVolume =
                                            "${currentChapter.parentSubBook?.first()?.findName()} ${currentChapter.number}:${v + 1}"
                                    }

                                    // Load Script data
                                    val cTitle = titleVolume
                                    Handler().post {
                                        try {
                                            studyPanel.loadContentOnVerse(currentChapter!!, verse!!, cTitle)
                                        } catch (ex: Exception) {

                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            }

        }

    }

    /**
     * Rebuilds the pager around cChapter, adding the previous chapter if one exists, then
     * cChapter, then the next chapter if one exists. It then selects page 1 and records cChapter
     * with chargeSide=false, because the neighbours were just built. The study panel gets the
     * chapter's first verse with a ":1" title. Any exception stops the rebuild and is ignored, so
     * the list can be left partly filled.
     */
    private fun loadSlides(cChapter: Chapter) {
        try {
            var fragmentList = adapter.getFragmentList()
            fragmentList?.clear()
            adapter.notifyDataSetChanged()

            var titleVolume = ""
            val previousChapter = ChapterService.getPreviousChapter(cChapter)
            if (previousChapter != null) {
                val fragment = BookFragment {
                    setLocalChapter(it, true)
                }
                fragment.setElements(previousChapter.parentSubBook?.first()!!, previousChapter)
                adapter.addFragment(fragment)
                adapter.notifyDataSetChanged()
                fragment.list?.adapter?.notifyDataSetChanged()
            }

            val fragment = BookFragment {
                setLocalChapter(it, true)
            }
            fragment.setElements(cChapter.parentSubBook?.first()!!, cChapter)
            fragment.list?.adapter?.notifyDataSetChanged()

            if (cChapter.parentSubBook?.first()?.type == AppRun.subBookTypeExtra) {
                titleVolume = "${cChapter.findDs()}:1"
            } else {
                titleVolume = "${cChapter.parentSubBook!!.first()?.findName()} ${cChapter.number}:1"
            }

            // Load Script data
            var verses = BooksService.getVerses(cChapter)
            var verse = verses?.firstOrNull()
            if (verse != null) studyPanel.loadContentOnVerse(cChapter, verse, titleVolume!!)

            // Scheduled before the fragment is added, but the 300 ms delay means it is in the
            // adapter and laid out by the time the scroll runs.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({

                showToPosition(fragment)

            }, 300)

            adapter.addFragment(fragment)
            adapter.notifyDataSetChanged()

            viewPager?.currentItem = 1

            setLocalChapter(cChapter, false)

            val nextChapter = ChapterService.getNextChapter(cChapter)
            if (nextChapter != null) {
                val fragment = BookFragment {
                    setLocalChapter(it, true)
                }
                fragment.setElements(nextChapter.parentSubBook?.first()!!, nextChapter)
                adapter.addFragment(fragment)
                adapter.notifyDataSetChanged()
                fragment.list?.adapter?.notifyDataSetChanged()
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Scrolls the fragment's list to the pending search position and offset. With no pending
     * target these are 0 and 0, which means the top. If the fragment has no layout manager yet,
     * the scroll is skipped, but the fields are still reset after 300 ms so later rebuilds open at
     * the top.
     */
    private fun showToPosition(fragment : BookFragment) {
        val linearLayout = fragment.linearLayout
        linearLayout?.scrollToPositionWithOffset(searchPosition, searchOffSet)

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            searchVerse = ""
            searchVerseId = null
            searchPosition = 0
            searchOffSet = 0
        }, 300)
    }

    /**
     * A chapter is treated as new only when its start_verse_id differs from the current one.
     * Otherwise nothing happens. The new sub-book and the chapter's index (found by equality) are
     * written to AppStatusService, and the title is refreshed. pChapter must be non-null whenever
     * it differs.
     */
    private fun setLocalChapter(pChapter: Chapter?, chargeSide: Boolean) {
        if (chapter?.start_verse_id != pChapter?.start_verse_id) {
            chapter = pChapter!!

            subBook = chapter?.parentSubBook?.first()
            AppStatusService.selectedSubBook = subBook!!

            for (ch in 0 until subBook?.chapters?.size!!) {
                val currentChapter = subBook?.chapters?.get(ch)
                if (currentChapter == chapter) {
                    AppStatusService.selectedChapter = ch
                }
            }

            this.titleVolume = if (this.subBook != null && this.subBook?.type == AppRun.subBookTypeExtra) {
                "${this.chapter?.findDs()}"
            } else "${this.subBook?.findName()} ${this.chapter?.number}"
            btnVolume?.text = AppRun.getTitleBtnVolume(this.titleVolume!!)

            // True only from fragment callbacks. It updates the neighbouring pages in place
            // instead of rebuilding the adapter.
            if (chargeSide) {
                changeDataSlide()
            }

            // Report the user properties to analytics
            setUserProperties()
        }
    }

    /**
     * Rebuilds the pages from the fields set by resume(). firstLoad counts pages and isZero
     * records that a previous page exists. The current chapter is page 1 when there is a previous
     * chapter and page 0 otherwise. For example, a middle chapter gives three pages and item 1, a
     * first chapter gives [current, next] and item 0, and a last chapter gives [previous, current]
     * and item 1.
     */
    private fun loadFragment() {
        onLoad = true
        var fragmentList = adapter.getFragmentList()
        fragmentList?.clear()
        adapter.notifyDataSetChanged()

        var firstLoad = 0

        // Create the fragments
        val previousChapter = ChapterService.getPreviousChapter(chapter)

        var isZero = false

        if (previousChapter != null) {
            if (f0 != null) {
                f0?.setElements(previousChapter.parentSubBook?.first()!!, previousChapter)
                adapter.addFragment(f0!!)
                adapter.notifyDataSetChanged()
                f0?.list?.adapter?.notifyDataSetChanged()
            } else {
                val fragment = BookFragment {
                    setLocalChapter(it, true)
                }
                fragment.setElements(previousChapter.parentSubBook?.first()!!, previousChapter)
                adapter.addFragment(fragment)
                adapter.notifyDataSetChanged()
                fragment.list?.adapter?.notifyDataSetChanged()
            }

            firstLoad = firstLoad + 1
            isZero = true
        }

        if (f1 != null) {
            f1?.setElements(subBook!!, chapter!!)
            adapter.addFragment(f1!!)
            adapter.notifyDataSetChanged()
            f1?.list?.adapter?.notifyDataSetChanged()

            if (firstLoad >= 1) {
                viewPager?.currentItem = 1
            }

            // Scroll to the searched verse
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({

                showToPosition(f1!!)

            }, 1000)
        } else {
            val fragment = BookFragment {
                setLocalChapter(it, true)
            }
            fragment.setElements(this.chapter?.parentSubBook?.first()!!, this.chapter!!)
            adapter.addFragment(fragment)
            adapter.notifyDataSetChanged()
            fragment.list?.adapter?.notifyDataSetChanged()
        }
        firstLoad = firstLoad + 1

        val nextChapter = ChapterService.getNextChapter(chapter)
        if (nextChapter != null) {
            if (f2 != null) {
                f2?.setElements(nextChapter.parentSubBook?.first()!!, nextChapter)
                adapter.addFragment(f2!!)
                adapter.notifyDataSetChanged()
                f2?.list?.adapter?.notifyDataSetChanged()
            } else {
                val fragment = BookFragment {
                    setLocalChapter(it, true)
                }
                fragment.setElements(nextChapter.parentSubBook?.first()!!, nextChapter)
                adapter.addFragment(fragment)
                adapter.notifyDataSetChanged()
                fragment.list?.adapter?.notifyDataSetChanged()
            }
            firstLoad = firstLoad + 1
        }

        viewPager?.adapter = adapter

        if (firstLoad > 2) {
            viewPager?.currentItem = 1
        } else {
            if (isZero) {
                viewPager?.currentItem = 1
            } else {
                viewPager?.currentItem = 0
            }
        }

        setLocalChapter(chapter, false)

        // Released after 200 ms, once the page changes triggered by this rebuild have been
        // delivered to onPageSelected.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            onLoad = false
        }, 200)
    }

    /**
     * String templates turn missing values into the text "null". subBookName!! throws when no
     * sub-book is set, and the catch then skips the analytics report.
     */
    private fun setUserProperties() {
        // Report the user properties to analytics
        try {
            val subBookTitle = "${this.version?.parentBook?.first()?.findTitle()}"
            val subBookName = subBook?.findName()
            val versionID = "${this.version?.id}"
            val language = OptionsService.language
            val audioPreferences = OptionsService.language
            val memberID = "${this.version?.parentBook?.first()?.lds_org}"

            FirebaseEvent.setUserProperties(
                subBookTitle,
                subBookName!!,
                versionID,
                language,
                audioPreferences,
                memberID
            )
        } catch (ex: Exception) {

        }
    }

    /**
     * Moves the neighbouring pages to the chapters around the newly selected one without
     * rebuilding the adapter. The page indexes assume the layout built by loadFragment or
     * loadSlides. On page 0, page 1 becomes the next chapter (when at least two pages exist). On
     * page 1, page 0 becomes the previous chapter and page 2 the next, each only when that page
     * and chapter exist.
     */
    private fun changeDataSlide() {
        // Set next slide information
        if ((instance.viewPager?.currentItem) != null && (instance.viewPager?.currentItem) == 0) {
            val fragmentList = instance.adapter.getFragmentList()
            if (fragmentList?.size!! > 1) {
                val nextChapter = ChapterService.getNextChapter(chapter)
                if (nextChapter != null) {
                    val fragment1 = (instance.adapter.getFragmentList()
                        ?.get(1) as BookFragment)
                    fragment1.setElements(
                        nextChapter.parentSubBook?.first()!!,
                        nextChapter
                    )
                    fragment1.adapter?.notifyDataSetChanged()
                    fragment1.list?.adapter?.notifyDataSetChanged()
                }
            }
        }

        if ((instance.viewPager?.currentItem) != null && (instance.viewPager?.currentItem) == 1) {

            val fragmentList = instance.adapter.getFragmentList()
            if (fragmentList?.size!! > 0) {
                val previousChapter = ChapterService.getPreviousChapter(chapter)
                if (previousChapter != null) {
                    val fragment = (instance.adapter.getFragmentList()
                        ?.get(0) as BookFragment)
                    fragment.setElements(
                        previousChapter.parentSubBook?.first()!!,
                        previousChapter
                    )
                    fragment.adapter?.notifyDataSetChanged()
                    fragment.list?.adapter?.notifyDataSetChanged()
                }
            }

            val fragmentList2 = instance.adapter.getFragmentList()
            if (fragmentList2?.size!! > 2) {
                val nextChapter = ChapterService.getNextChapter(chapter)
                if (nextChapter != null) {
                    val fragment = (instance.adapter.getFragmentList()
                        ?.get(2) as BookFragment)
                    fragment.setElements(
                        nextChapter.parentSubBook?.first()!!,
                        nextChapter
                    )
                    fragment.adapter?.notifyDataSetChanged()
                    fragment.list?.adapter?.notifyDataSetChanged()
                }
            }

        }
    }

    // region Modal register
    private var modalCheckRegister: CheckRegister? = null
    // endregion

    override fun onResume() {
        OptionsService.setCurrentMain("MainActivity")
        super.onResume()

        // Closing left side menu
        drawer.closeDrawer(GravityCompat.START)

        // Visual theme
        if (AppRun.getPreferenceBoolean("reload_theme_main", true) == true) {
            finish()
            AppRun.setPreferenceBoolean("reload_theme_main", false)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        // When the displayed sub-book, chapter number and version still match AppStatusService,
        // the pages are kept unless a reload is requested. The "reload" extra is checked first and
        // removed so that it applies only once. The preference also defaults to true. Any of the
        // !! operators throws if that state is missing.
        if (
            subBook?.id!! == AppStatusService.selectedSubBook?.id!! &&
            chapter?.number == AppStatusService.selectedSubBook?.chapters!!.get(AppStatusService.selectedChapter!!)?.number &&
            version == AppStatusService.getSelectedVersion(
                AppStatusService.selectedBook!!,
                OptionsService.language
            )!!
        ) {

            if (intent.getBooleanExtra("reload", false)) {
                intent.removeExtra("reload")
                AppRun.setPreferenceBoolean("reload", false)
                resume()
                setUserProperties()
                return
            }

            if (AppRun.getPreferenceBoolean("reload", true) == true) {
                AppRun.setPreferenceBoolean("reload", false)
                resume()
            }

            setUserProperties()
            return
        }

        // Logic change data
        resume()

        val handler = Handler()
        handler.postDelayed({
            try {
                // Load Script data
                val verses = BooksService.getVerses(chapter!!)
                if (verses?.size!! > 0) {
                    val verse = BooksService.getVerses(chapter!!)?.first()!!

                    var titleVolume = ""

                    if (chapter!!.parentSubBook?.first()?.type == AppRun.subBookTypeExtra) {
                        titleVolume =
                            "${chapter?.findDs()}:1"
                    } else {
                        titleVolume =
                            "${chapter?.parentSubBook?.first()?.findName()} ${chapter?.number}:1"
                    }

                    // Load script
                    studyPanel.loadContentOnVerse(chapter!!, verse, titleVolume)
                }
            } catch (ex: Exception) {

            }
        }, 100)

        setUserProperties()
    }

    /**
     * Removes any blur overlay, lets prepareFromMemory apply the last-read position (which can
     * change selectedChapter), then rereads the sub-book, chapter and version in that order. If
     * the version's verses are not loaded, the study panel is cleared and the splash screen is
     * started, but loadFragment still runs straight away.
     */
    private fun resume() {
        // Remove any blur overlay
        try {
            Blurry.delete(findViewById<ViewGroup>(R.id.root_main))
        } catch (ex: Exception) {
        }

        prepareFromMemory()

        // Load chapter
        subBook = AppStatusService.selectedSubBook
        chapter = subBook?.chapters?.get(AppStatusService.selectedChapter!!)
        version = AppStatusService.getSelectedVersion(
            AppStatusService.selectedBook!!,
            OptionsService.language
        )

        this.titleVolume = if (this.subBook != null && this.subBook?.type == AppRun.subBookTypeExtra) {
            "${this.chapter?.findDs()}"
        } else "${this.subBook?.findName()} ${this.chapter?.number}"
        btnVolume?.text = AppRun.getTitleBtnVolume(this.titleVolume!!)

        // Load Slides (charge verses)
        val version = AppStatusService.getSelectedVersion(
            AppStatusService.selectedBook!!,
            OptionsService.language
        )
        if (version != null && !version.verses_loaded) {
            studyPanel.clearContent()
            studyPanel.clearSelection()
            startActivity(Intent(this, SplashMainActivity::class.java))
        }

        loadFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The modal is released after the activity's own teardown.
        modalCheckRegister?.destroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Header menu
        val inflater = menuInflater
        inflater.inflate(R.menu.header_main_menu, menu)

        super.onCreateOptionsMenu(menu)
        // Returning true shows the inflated header menu.
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // A new LeftSideMenu handles each selection. Returning true marks the item as selected.
        val lms = LeftSideMenu(this)
        lms.onNavigationItemSelected(item)
        return true
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Aligns the toolbar toggle's icon with the drawer's state after any restore.
        toggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        toggle.onConfigurationChanged(newConfig)
    }

    /**
     * Search and bookmark open their screens with a slide-down transition and then also pass the
     * item to super. Any other item goes only to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search -> {
                val intent = Intent(this, SearchActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down)
            }
            R.id.bookmark -> {
                val intent = Intent(this, HistoryActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The first back press closes an open drawer. Otherwise the activity finishes and HomeActivity
     * is started with a slide-from-left transition.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.finish()

            super.onBackPressed()
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    // region Link
    private fun prepareFromLink(_intent: Intent) {
        val deepLink = _intent?.data

        var volume_id = ""
        var sub_book_id = ""
        var chapterNumber = 0
        var verseNumber = 0

        if (deepLink != null) {
            val regex = Regex("(\\/\\w+)(-\\w+)?(\\/(\\w+)(-\\w+)?)?(\\/\\d+(\\.\\d+)?)?")
            val match = regex.find(
                _intent?.data.toString().replace("app://www.app.example/library", "")
            )

            // Divide de ruta
            val route =
                match?.value?.substring(1, match?.value?.length!!)!!.toString().split("/")

            val lds_volume = route[0]
            val lds_sub_book = if (route.size > 1) {
                route[1]
            } else ""

            volume_id = lds_volume
            sub_book_id = lds_sub_book

            // Capítulo y versículo
            if (route.size > 2) {
                // A missing ".verse" part leaves the verse at 0, which means no verse target. A
                // non-numeric part makes toInt throw.
                val sCapVerse = route[2].split(".").toTypedArray()

                if (!sCapVerse.isNullOrEmpty()) {
                    val capitulo = sCapVerse[0].toInt()
                    val versiculo = if (sCapVerse.size > 1) {
                        sCapVerse[1].toInt()
                    } else 0

                    chapterNumber = capitulo
                    verseNumber = versiculo
                }
            }
        } else {
            // The extras path never sets a volume, so only deep links change selectedBook. A
            // missing extra yields "" or 0.
            sub_book_id =
                if (_intent?.getStringExtra("sub_book")?.isNotEmpty() == true) _intent.getStringExtra("sub_book")!! else ""
            chapterNumber = _intent?.getIntExtra("chapter", 0)!!
            verseNumber = _intent?.getIntExtra("verse", 0)!!
        }

        // Nothing is applied without a sub-book id. Clearing the autoselector keeps
        // prepareFromMemory, which resume() calls, from overriding the linked chapter with the
        // last-read one.
        if (sub_book_id != "") {
            AppStatusService.saveAutoSelectorChapter(null)
            AppStatusService.saveAutoSelectorVerse(null)

            // Select Volume
            if (volume_id != "") {
                val volume = BooksService.getVolumeByLdsId(volume_id)
                if (volume != null) AppStatusService.selectedBook = volume
            }

            // Select Book
            val book = BooksService.getSubBookByLdsId(sub_book_id)

            if (book != null) {
                AppStatusService.selectedSubBook = book

                // Select chapter and verse
                for (ch in 0 until book.chapters.size) {
                    val currentChapter = book.chapters.get(ch)
                    // Chapters are matched by number. A chapter number with no match leaves
                    // selectedChapter unchanged.
                    if (currentChapter?.number == chapterNumber) {
                        AppStatusService.selectedChapter = ch

                        val verses = BooksService.getVerses(currentChapter!!)

                        if (verseNumber > 0) {
                            if (verses?.size!! >= verseNumber) {
                                // Verse numbers are 1-based, so verse 16 is index 15. A number
                                // beyond the chapter's verse count selects no verse.
                                val verse = verses[verseNumber - 1]

                                searchVerse = verse?.text.toString()
                                searchVerseId = verse?.id
                            }
                        }
                    }
                }

            }

            // Also reached from onNewIntent. When called from onCreate, the views are not set yet,
            // so the view calls inside resume() find nothing.
            resume()
        }
    }

    /**
     * Handles links that arrive while the activity exists. setIntent is not called, so onResume
     * still reads the "reload" extra from the original intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null)
            prepareFromLink(intent)
    }
    // endregion

}
