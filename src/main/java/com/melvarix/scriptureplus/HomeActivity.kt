/*
 * Runs the app's home screen. A navigation drawer pushes the toolbar and content sideways as it
 * opens. A feed is fetched from HomeService on every resume and fills a plan carousel, two
 * shortcut cards, video rows and a verse card. loadHome is the hub: its success callback stores
 * the Home result in homeData, which every loader and showModalHAOD then read, so none of them may
 * run before the first successful fetch. Popups are kept in fields so onDestroy can dismiss them
 * and so state saving and configuration changes can check whether one is open. The open page of
 * the day-assignment popup is saved with the instance state and reopened after the next successful
 * load.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.melvarix.scriptureplus.adapter.home.ArticlesHomeRecyclerView
import com.melvarix.scriptureplus.adapter.home.PlansHomeRecyclerView
import com.melvarix.scriptureplus.adapter.home.VideoHomeRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivity
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.LeftSideMenu
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.modal.HomeAssignmentOfDay
import com.melvarix.scriptureplus.modal.VerseSOD
import com.melvarix.scriptureplus.modal.WizardNews
import com.melvarix.scriptureplus.modal.YoutubeFullWindowTimeMarker
import com.melvarix.scriptureplus.models.home.Article
import com.melvarix.scriptureplus.models.home.Home
import com.melvarix.scriptureplus.models.notes.VideoObj
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.models.reading_plan.SectionContents
import com.melvarix.scriptureplus.service.HomeService
import com.melvarix.scriptureplus.service.NewsService
import com.melvarix.scriptureplus.service.OptionsService
import com.melvarix.scriptureplus.service.UsersService

import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : ApplicationAppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set once in onCreate; onResume, onBackPressed and the drawer toggles all act on this same
     * layout.
     */
    lateinit var drawer: DrawerLayout
    private lateinit var toggle: ActionBarDrawerToggle

    /**
     * Assigned only in the loadHome success callback, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var homeData: Home
    /**
     * Non-null only while the day-assignment popup exists: set in showModalHAOD, cleared by the
     * popup's close callback and in onDestroy. onSaveInstanceState uses it to decide whether a
     * page position is saved.
     */
    var modalHomeAssignmentOfDay: HomeAssignmentOfDay? = null
    private var modalVerseSod: VerseSOD? = null
    private var modalWizardNews: WizardNews? = null

    /**
     * First entry of the deduplicated carousel list, set in loadComeFollowMe; showModalHAOD and
     * its login callback dereference it with !!.
     */
    var plan: Plan?= null

    /**
     * Counts consecutive failed fetches so that only the first failure is retried silently.
     */
    var errorCount = 0

    /**
     * Null means nothing to restore, -1 means the bundle had no saved page, and 0 or more is the
     * page to reopen after the home data loads.
     */
    private var restoreHAOD: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)

        setContentView(R.layout.activity_home)

        val toolbar = findViewById(R.id.toolbar_main) as Toolbar
        toolbar.title = ""
        setSupportActionBar(toolbar)

        drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        // A transparent scrim leaves the content undimmed, because the content slides along with
        // the drawer instead of sitting under it.
        drawer.setScrimColor(Color.TRANSPARENT)

        // Tied to the toolbar, this toggle draws the menu icon and opens or closes the drawer when
        // tapped; onPostCreate and onConfigurationChanged keep its state in sync.
        toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        supportActionBar?.elevation = 0F

        val navigationView = findViewById(R.id.nav_view) as NavigationView
        navigationView.setNavigationItemSelectedListener(this)
        navigationView.elevation = 0F
        // With a null outline provider and zero elevation, no shadow is drawn between the drawer
        // and the shifted content.
        navigationView.outlineProvider = null

        val toolbarLinearLayout = findViewById(R.id.ccontent) as LinearLayout

        // Moves the toolbar and the content along with the sliding drawer
        class CustomActionBarDrawToggle : ActionBarDrawerToggle {

            constructor(hostActivity: Activity?, drawerLayout: DrawerLayout?, openDrawerContentDescRes: Int, closeDrawerContentDescRes: Int) : super(hostActivity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes) {}
            /**
             * Shifts both views by the visible part of the drawer, for example a 300 px drawer at
             * slideOffset 0.5 moves them 150 px, and at offset 1 they sit right beside the fully
             * open drawer.
             */
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                val moveFactor = drawerView.width * slideOffset
                toolbar.translationX = moveFactor
                toolbarLinearLayout.translationX = moveFactor
            }
        }

        //End of the class

        val actionBarDrawerToggle = CustomActionBarDrawToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)

        // This toggle is built without the toolbar, so it only supplies the slide callbacks that
        // translate the views.
        drawer.addDrawerListener(actionBarDrawerToggle)

        // Only a non-empty list of news items leads to a popup; the failure callbacks do nothing,
        // so the screen works the same without news.
        NewsService.wizardItemsNotShown({
            if (it.size > 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    // The popup is shown five seconds later, and the user may have left the screen
                    // by then; building a popup on a finishing activity would fail, so the delayed
                    // work stops here.
                    if (isFinishing || isDestroyed) return@postDelayed
                    modalWizardNews = WizardNews(this, it)
                    modalWizardNews?.show()
                }, 5000)
            }
        }, {

        }, {

        })

    }

    override fun onResume() {
        super.onResume()

        // Called on every resume, so coming back from another screen refetches the feed and
        // rebuilds each section.
        loadHome()
        OptionsService.setCurrentMain("HomeActivity")

        // The preference defaults to true, so the first resume with no stored value restarts the
        // activity once. The flag is written false first, so the restarted instance does not loop.
        if(AppRun.getPreferenceBoolean("reload_theme_set", true) == true){
            AppRun.setPreferenceBoolean("reload_theme_set", false)
            finish()
            // Reuses the intent that started this activity and suppresses transitions, so the
            // restart looks like an in-place refresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        // A drawer left open before going to another screen is closed on return.
        drawer.closeDrawer(GravityCompat.START)

        FirebaseEvent.currentScreen(this, "Home List View", "HomeListView", null)
        drawer.closeDrawer(GravityCompat.START)
    }

    @Suppress("UNCHECKED_CAST")
    fun loadHome() {

        // The progress overlay stays up until either the success or the failure callback dismisses
        // it.
        val loadingPopup  = CustomSVProgressHUD(this)
        loadingPopup.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

        HomeService.getHome({ result ->

            errorCount = 0
            // Reset before anything else, so a later failure again gets one silent retry.
            homeData = result

            // The carousel and both cards are always built; the video rows and the verse card are
            // built only when the feed has data for them.
            loadComeFollowMe()
            loadStudyScripturesButton()
            loadStudyPlansButton()

            if((homeData.videos ?: arrayListOf()).isNotEmpty() && homeData.videos!!.size > 0) {
                loadVideoLists()
            }

            if(
                homeData.studyOfDay?.verse != null
            ) {
                loadStudyOfDay()
            }

            // The content is made visible only after the sections are filled, so partly filled
            // views never show.
            findViewById<LinearLayout>(R.id.ccontent).visibility = View.VISIBLE

            loadingPopup.dismiss()

            // Set by onRestoreInstanceState before this resume, so the popup is reopened only once
            // home data exists for it to read.
            if (restoreHAOD != null) {
                if (this.restoreHAOD!! > -1) {
                    // Cleared after reopening, so later reloads from onResume do not open the
                    // popup again.
                    Handler(Looper.getMainLooper()).postDelayed({
                        this.showModalHAOD(this.restoreHAOD!!)
                        this.restoreHAOD = null
                    }, 300)
                }
            }


        }, { error ->
            loadingPopup.dismiss()

            // First consecutive failure: counts it and retries after 500 ms without telling the
            // user.
            if (errorCount < 1) {
                errorCount++

                Handler(Looper.getMainLooper()).postDelayed({

                    loadHome()

                }, 500)

            } else {
                // Second consecutive failure: resets the counter so a retry from the Try again
                // button starts fresh, then shows the error with a button that calls loadHome.
                errorCount = 0
                Handler(Looper.getMainLooper()).postDelayed({

                    val alert = CustomAlert(this, "Error", error)
                    val ok = resources.getString(R.string.try_again)
                    alert.setButtonOK(ok, {
                        loadHome()
                    })
                    alert.show()

                }, 500)
            }
        })
    }

    private fun loadVideoLists() {

        val ccontent = findViewById<LinearLayout>(R.id.lyVideoLists)
        // loadHome runs on every resume, so old rows are removed first; otherwise each resume
        // would append a second copy of every list.
        ccontent.removeAllViews()
        ccontent.visibility = View.VISIBLE

        for(videosList in homeData.videos ?: arrayListOf()) {

            val txtTitle = TextView(this)
            val recyclerView = RecyclerView(this)

            val tf = ResourcesCompat.getFont(this, R.font.sf_pro_display_medium)
            txtTitle.text = videosList.title
            txtTitle.setLines(1)
            txtTitle.maxLines = 1
            txtTitle.ellipsize = TextUtils.TruncateAt.END
            txtTitle.setTextColor(AppRun.resolveResourceCustom("ColorTextFont")!!)
            txtTitle.typeface = tf!!
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)

            // Converts 16 dp to pixels with rounding. For example, density 2.0 gives 32.5, which
            // truncates to 32 px, and density 1.5 gives 24.5, which becomes 24 px.
            val paddingTopDp = (16 * resources.displayMetrics.density + 0.5f).toInt()
            txtTitle.setPadding(paddingTopDp, paddingTopDp, 0, 0)

            val layoutManager = LinearLayoutManager(this)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL

            // Tapping a video passes its YouTube URL to showVideo, which opens the full-window
            // player.
            val adapter = VideoHomeRecyclerView(R.layout.template_recyclerview_home_video, videosList.list, object : VideoHomeRecyclerView.OnItemClickListener {
                override fun onItemClicked(item: VideoObj) {
                    showVideo(
                        url = item.youtube_url
                    )
                }
            })

            val paddingDp = (8 * resources.displayMetrics.density + 0.5f).toInt()

            recyclerView.layoutManager = layoutManager
            // With clipToPadding off, cards start 8 dp in from the edge but can still scroll
            // through that left padding.
            recyclerView.clipToPadding = false
            recyclerView.setPadding(paddingDp, 0, 0, 0)

            recyclerView.adapter = adapter

            ccontent.addView(txtTitle)
            ccontent.addView(recyclerView)
        }

    }

    private fun loadStudyOfDay() {

        findViewById<LinearLayout>(R.id.lySod).visibility = View.VISIBLE

        val studyOfDay =homeData.studyOfDay

        // An empty SectionContents is built only to call its translateReference on the day's
        // reference.
        findViewById<TextView>(R.id.txtReferenceTitle).text = "${SectionContents(JSONObject()).translateReference(
            studyOfDay?.reference!!
        )}"

        //title
        findViewById<TextView>(R.id.txtReferenceSubTitle).text = studyOfDay?.sb

        //verse
        val txtVerse = findViewById<TextView>(R.id.txtReferenceText)

        val content = SpannableStringBuilder()
        var line: String
        var verseNumber: String?
        var verseText: String?
        val ccontent: JSONArray = homeData.studyOfDay?.verse!!

        // Each row is an object with a verse number "n" and text "t". The content is built as
        // number, text, newline and then a tiny spacer line, so each verse forms its own
        // paragraph.
        for (index in 0 until ccontent.length()) {
            val row = ccontent.getJSONObject(index)

            // Rows whose text is null are skipped entirely, so their number is not printed either.
            if (!row.isNull("t")) {
                verseNumber = "${row.getInt("n")} "
                verseText = row.getString("t")

                content.append(verseNumber)


                val spNumVerse = ForegroundColorSpan(
                    ContextCompat.getColor(Application.instance.baseContext, R.color.colorSelectedString)
                )
                // Both spans cover only the number just appended. For example, with 40 chars
                // already present, "3 " makes the length 42, so the span runs from 40 to 42 and
                // colours the number and shrinks it to 80 %.
                content.setSpan(spNumVerse, AppRun.checkZero(content.length - verseNumber.length), AppRun.checkZero(content.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                content.setSpan(RelativeSizeSpan(0.8f), AppRun.checkZero(content.length - verseNumber.length), AppRun.checkZero(content.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                // Removes the ¶ and § marks and embedded newlines after AppRun.clearText, so each
                // verse renders as one unbroken paragraph.
                verseText = verseText!!.let {
                    AppRun.clearText(it)
                            .replace("¶", "")
                            .replace("§", "")
                            .replace("\n", "")
                }

                line = ("$verseText\n")

                content.append(line)
                content.append(" \n")
                // The two chars " \n" are drawn at 10 % size, which leaves only a thin gap between
                // verses instead of a full blank line.
                content.setSpan(RelativeSizeSpan(0.1f), AppRun.checkZero(content.length - 2), AppRun.checkZero(content.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            }
        }

        txtVerse.text = content
        // Text size and line spacing go through AppRun's scaling helpers with base values of 17 sp
        // and 8 dp.
        txtVerse.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17F))
        txtVerse.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8F), Application.instance.resources.displayMetrics), 1.0f)

        if(txtVerse.text != content.toString()) {
            findViewById<TextView>(R.id.txtReferenceTextMore).visibility = View.VISIBLE
        }

        val act = this

        // Tapping the card opens VerseSOD with the raw reference and the same verse array. The
        // instance is kept in modalVerseSod so onDestroy can dismiss it.
        findViewById<LinearLayout>(R.id.lySod).setOnClickListener {

            this.modalVerseSod = VerseSOD(
                    act,
                    act.window.decorView.findViewById(android.R.id.content),
                    "${homeData.studyOfDay?.reference}",
                    ccontent,
                    {
                    })

        }

    }

    private fun loadComeFollowMe() {

        // The carousel is built only when the feed has home plans to show.
        if(!homeData.onHomePlans!!.isEmpty()) {

            // The home plans come first and the user's own plans are appended, then duplicates are
            // removed by id, keeping the first one found. For example, home [A(1)] plus mine
            // [B(2), A(1)] gives [A, B].
            val plans = homeData.myPlans?.let { homeData.onHomePlans?.plus(it) }
            val unique = HashSet<Any?>()
            val uniqueList = ArrayList<Plan>()
            for (p in plans!!) {
                if (unique.add(p.id))
                    uniqueList.add(p)
            }

            val dataListPlans = ArrayList(uniqueList)

            val recyclerViewPLans = findViewById<RecyclerView>(R.id.dataListPlans)
            recyclerViewPLans.visibility = View.VISIBLE


            val layoutManagerPlans = LinearLayoutManager(this)
            layoutManagerPlans.orientation = LinearLayoutManager.HORIZONTAL

            // The first plan, always a home plan, becomes the one the day-assignment popup is
            // built from.
            plan = dataListPlans[0]

            val adapter = PlansHomeRecyclerView(
                    this, R.layout.template_recyclerview_home_plan,
                    dataListPlans,
                    "${homeData.cmfButton?.sb}",
                    object : PlansHomeRecyclerView.OnItemClickListener {
                        override fun onItemClicked(item: Plan) {

                            // The first card opens the day-assignment popup at page 0, while any
                            // other plan opens its reading plan screen with "get_in" set.
                            if (item.id == dataListPlans[0].id) {
                                showModalHAOD(0)
                            } else {
                                val intent = Intent(this@HomeActivity, ReadingPlansActivity::class.java)
                                intent.putExtra("id_plan", item.id)
                                intent.putExtra("get_in", true)
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                            }

                        }
                    })

            recyclerViewPLans?.layoutManager = layoutManagerPlans
            recyclerViewPLans?.adapter = adapter

            // attachToRecyclerView throws if a fling listener is already set. Because this runs on
            // every resume against the same RecyclerView, the snap helper is attached only the
            // first time.
            if (recyclerViewPLans.onFlingListener == null) {
                val snapHelper = PagerSnapHelper()
                snapHelper.attachToRecyclerView(recyclerViewPLans)
            }

        }

    }

    fun showModalHAOD(startAt: Int) {

        val act = this

        // Building the popup is posted to the main looper, so it runs after the current work such
        // as a click handler has finished.
        Handler(Looper.getMainLooper()).post {

            this.modalHomeAssignmentOfDay = HomeAssignmentOfDay(
                act,
                act.window.decorView.findViewById(android.R.id.content),
                plan!!,
                homeData.onHomePlansSection!!,
                startAt,
                {
                    // Logged-out users go to the account screen; the "|"-joined return_to value
                    // names the plan and a flag so that screen can come back to it.
                    if (!UsersService.isLoggedIn()) {
                        val intent = Intent(act, AccountActivity::class.java)
                        intent.putExtra("return_to", "ReadingPlansActivityFromHome|${plan!!.id}|true")
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    } else {
                        val intent = Intent(act, ReadingPlansActivity::class.java)
                        intent.putExtra("id_plan", plan!!.id)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }

                },
                {
                    // Close callback: clearing the field means onSaveInstanceState no longer
                    // stores a page for a popup that is gone.
                    this.modalHomeAssignmentOfDay = null
                }
            )

        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The page is saved only while the popup is open; otherwise the key is absent, and
        // restoring yields -1.
        if (this.modalHomeAssignmentOfDay != null) {
            outState.putInt("lastPositionModal", this.modalHomeAssignmentOfDay!!.position!!)
        }

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs before onResume, so the value is ready when loadHome's success callback checks it.
        this.restoreHAOD = savedInstanceState.getInt("lastPositionModal", -1)
    }

    private fun loadStudyScripturesButton() {

        findViewById<TextView>(R.id.txtSSTitle).text = homeData.ssButton?.title
        findViewById<TextView>(R.id.txtSSsb).text = homeData.ssButton?.sb

        val act = this
        // Opens the scripture study entry screen with a slide-in from the right.
        findViewById<CardView>(R.id.cardStudyScriptures).setOnClickListener {
            startActivity(Intent(act, SplashMainActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

    }

    private fun loadStudyPlansButton() {

        findViewById<TextView>(R.id.txtSPTitle).text = homeData.spButton?.title
        findViewById<TextView>(R.id.txtSPsb).text = homeData.spButton?.sb

        val act = this
        // Both cases open reading plans; logged-out users get the reverse slide direction, the
        // same one used when sending them to the account screen.
        findViewById<CardView>(R.id.cardStudyPlans).setOnClickListener {
            startActivity(Intent(act, ReadingPlansActivity::class.java))

            if (!UsersService.isLoggedIn()) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            } else {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }

        }

    }

    private var videoModal: YoutubeFullWindowTimeMarker? = null
    private var boolRecreated = false

    /**
     * Each call replaces the popup reference, so onConfigurationChanged only checks the most
     * recently opened video.
     */
    private fun showVideo(url:String) {

        videoModal = null

        videoModal = YoutubeFullWindowTimeMarker(
            this,
            R.layout.template_popup_youtube_full2,
            window.decorView.rootView,
            AppRun.getYoutubeIdFromUrlString(url),
            null, null,
            {
                // Close callback: if a configuration change happened while the video was showing,
                // the deferred recreate runs now and the flag is reset.
                if (boolRecreated) {
                    recreate()
                    boolRecreated = false
                }
            }
        )
    }

    private fun loadArticles() {

        findViewById<LinearLayout>(R.id.lyArticles).visibility = View.VISIBLE

        val articles = homeData.articles

        val recyclerView = findViewById<RecyclerView>(R.id.dataListArticles)

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL

        val adapter = ArticlesHomeRecyclerView(R.layout.template_recyclerview_home_article, articles, object : ArticlesHomeRecyclerView.OnItemClickListener {
            override fun onItemClicked(item: Article) {
                 if (item.type == "scripture_knowhys") {
                }
            }
        })

        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncs the menu icon with the drawer's open or closed state once the activity's own
        // restore has finished.
        toggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Android calls this only for changes the activity handles itself; apart from updating the
        // toggle, the activity still recreates to reload its layout.
        toggle.onConfigurationChanged(newConfig)
        try {
            // While the video popup is showing, recreation is deferred until it is closed
            if (videoModal != null && videoModal?.mPopupWindow?.isShowing!!) {
                if (videoModal?.mPopupWindow?.isShowing!!) {
                    boolRecreated = true
                }
            } else {
                // No video is showing, so the activity recreates immediately and the feed reloads
                // through onResume.
                recreate()
            }

        } catch (e: Exception) {
        }

    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // A new LeftSideMenu is built on each selection to handle navigation for the chosen item.
        LeftSideMenu(
                context = this
        ).onNavigationItemSelected(
                item = item
        )

        // Returning true marks the tapped item as handled.
        return true
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else {

            finish()

            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu1: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.header_main_menu, menu1)
        // The header menu is shared, and the bookmark item is removed so the home toolbar shows
        // only the remaining actions.
        menu1?.removeItem(R.id.bookmark)

        super.onCreateOptionsMenu(menu1)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // Search opens with a downward slide, unlike the sideways slides used for content
            // screens.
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

        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Popups are dismissed and their references dropped, so no window outlives the activity it
        // was attached to.
        this.modalWizardNews?.destroy()

        if (this.modalHomeAssignmentOfDay != null) {
            this.modalHomeAssignmentOfDay!!.mPopupWindow?.dismiss()
            this.modalHomeAssignmentOfDay = null
        }

        if (this.modalVerseSod != null) {
            this.modalVerseSod!!.mPopupWindow?.dismiss()
            this.modalVerseSod = null
        }

    }

}
