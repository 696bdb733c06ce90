/*
 * Shows the signed-in user's reading plans and the plans open to explore in two swipeable tabs,
 * behind a navigation drawer that slides the toolbar and content along with it. onCreate reads an
 * optional plan id from the launching intent, sends users who are not logged in to
 * AccountActivity, and wires both tab fragments to two plan lists that the activity owns. Each
 * onResume reloads every plan through ReadingPlansService and splits the result by whether the
 * plan has a username. When a plan id came from home, the first successful load opens that plan,
 * first storing a zero completion when the plan is found only among the explore plans.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.adapter.TabPager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivity
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.LeftSideMenu
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.fragments.reading_plans.ExplorePlans
import com.melvarix.scriptureplus.fragments.reading_plans.MyPlans
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.service.OptionsService
import com.melvarix.scriptureplus.service.ReadingPlansService
import com.melvarix.scriptureplus.service.UsersService

class ReadingPlansActivity : ApplicationAppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    lateinit var drawer: DrawerLayout
    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * loadPlans clears and refills these lists in place rather than replacing them, and the tab
     * click handlers index straight into them.
     */
    private val listMyPlan: ArrayList<Plan> = arrayListOf()
    private val listExplorePlan: ArrayList<Plan> = arrayListOf()
    private var _explorePlans: ExplorePlans? = null
    private var _myPlans: MyPlans? = null
    private var adapter: TabPager? = null
    /**
     * Zero means no plan was requested; goToPlanFromHome sets it back to zero so that a later
     * reload does not open the plan again.
     */
    private var idPlanFromHome: Int = 0
    internal var getInFromHome = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plan requested from home, if any
        if (intent.getSerializableExtra("id_plan") != null) {
            idPlanFromHome = intent.getIntExtra("id_plan", 0)
            if (intent.getSerializableExtra("get_in") != null) {
                getInFromHome = intent.getBooleanExtra("get_in", false)
            }
        }

        // Passing null discards any saved state, so the fragment manager starts without restored
        // fragments and the tabs are built fresh below.
        super.onCreate(null)
        setContentView(R.layout.activity_reading_plans)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_main)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        drawer = findViewById(R.id.drawer_layout)
        drawer.setScrimColor(Color.TRANSPARENT)
        toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.elevation = 0F

        val navView = findViewById<NavigationView>(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)

        // No elevation or shadow for the nav view
        navView.setElevation(0F)
        navView.setOutlineProvider(null)

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.myPlans)))
        tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.explorePlans)))
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        val content = findViewById<LinearLayout>(R.id.ccontent)
        // Moves the toolbar and content along with the sliding drawer
        val actionBarDrawerToggle = object : ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

                super.onDrawerSlide(drawerView, slideOffset)

                // slideOffset runs from 0 when closed to 1 when open, so with a 300 px wide drawer
                // at half open both views shift 150 px to the right.
                val moveFactor = drawerView.width * slideOffset

                toolbar.translationX = moveFactor
                content.translationX = moveFactor
            }
        }
        drawer.addDrawerListener(toggle)
        drawer.addDrawerListener(actionBarDrawerToggle)

        // Check logged in or not
        if (!UsersService.isLoggedIn()) {
            finish()
            val intent = Intent(this, AccountActivity::class.java)
            intent.putExtra("return_to", "ReadingPlansActivity")
            startActivity(intent)
            return
        }
        // A tap in My Plans opens that plan through goToPlanTarget, while a tap in Explore opens
        // its about screen with the Plan sent as an extra.
        _myPlans = MyPlans(
            this,
            listMyPlan,
            { index ->
                ReadingPlans().goToPlanTarget(this, listMyPlan[index])
            }
        )
        _explorePlans = ExplorePlans(
            this,
            listExplorePlan,
            { index ->
                val i = Intent(this, ReadingPlansAboutActivity::class.java)
                i.putExtra("plan", listExplorePlan[index])
                startActivity(i)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        )

        val viewPager = findViewById<ViewPager>(R.id.pager)
        // Fragments are added in tab order, so pager position 0 is My Plans and 1 is Explore,
        // matching the two tabs created above.
        adapter = TabPager(supportFragmentManager, tabLayout.tabCount)
        adapter?.addTab(_myPlans!!)
        adapter?.addTab(_explorePlans!!)
        viewPager.adapter = adapter
        // The pager moves the tab indicator and the tab listener moves the pager, keeping both in
        // step in either direction.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    override fun onResume() {
        OptionsService.setCurrentMain("ReadingPlansActivity")
        super.onResume()
        // Reload activity to refresh new theme
        if (AppRun.getPreferenceBoolean("reload_theme_set", true) == true) {
            // Reset key preference first, avoid recursive loop
            AppRun.setPreferenceBoolean("reload_theme_set", false)
            finish()
            // The same intent is reused, so the id_plan and get_in extras survive the restart.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
            overridePendingTransition(0, 0)
            return
        }
        loadPlans()
        drawer.closeDrawer(GravityCompat.START)

        FirebaseEvent.currentScreen(this, "Reading Plans List View", "ReadingPlansListView", null)
    }

    /**
     * Shows a progress HUD, fetches every plan, and sorts each into Explore when its username is
     * blank or the text null, or into My Plans otherwise, then pushes both lists to the fragments.
     */
    fun loadPlans() {
        val hud = CustomSVProgressHUD(this)
        hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

        ReadingPlansService.getPlans({ listOfPlans ->
            listExplorePlan.clear()
            listMyPlan.clear()
            listOfPlans.forEach { plan ->
                if (plan.username == "null" || plan.username == "") {
                    listExplorePlan.add(plan)
                } else {
                    listMyPlan.add(plan)
                }
            }
            _myPlans?.updateData(listMyPlan)
            adapter?.notifyDataSetChanged()
            _explorePlans?.updateData(listExplorePlan)

            hud.dismiss()

            // Check if source from home
            if (idPlanFromHome != 0) {
                goToPlanFromHome()
            }
        }, { errorMsg ->
            hud.dismiss()

            // The alert is shown half a second after the HUD is dismissed; its try again button
            // calls loadPlans again, which shows a new HUD.
            Handler(Looper.getMainLooper()).postDelayed({
                val alert = CustomAlert(this, "Error", errorMsg)
                alert.setButtonOK(resources.getString(R.string.try_again)) {
                    loadPlans()
                }
                alert.show()
            }, 500)
        })
    }

    /**
     * Go to single plan for completion set
     */
    private fun goToPlanFromHome() {
        var completions = JsonObject()
        completions.addProperty("plan_completion", 0)
        // find in planList
        val planMine = listMyPlan.find { plan -> plan.id == idPlanFromHome }
        val planExplore = listExplorePlan.find { plan -> plan.id == idPlanFromHome }
        // Reset idPlanFromHome
        idPlanFromHome = 0

        // If the id matches neither list, nothing happens and the user stays on the plan list.
        if (planMine != null) {
            ReadingPlans().goToPlanTarget(this, planMine, getInFromHome)
        }  else if (planExplore != null) {
            completions = JsonObject()
            completions.addProperty("plan_completion", 0)
            // For a plan not yet started, a completion of 0 is saved on the server and start
            // events are logged before the plan opens; if the save fails, the HUD closes and the
            // list stays shown.
            Handler(Looper.getMainLooper()).postDelayed({
                val hud = CustomSVProgressHUD(this)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                ReadingPlansService.setCompletions(planExplore.id, completions, {

                    hud.dismiss()
                    FirebaseEvent.readingPlanProgress(planExplore.id, planExplore.title, 0F, planExplore.type)
                    FirebaseEvent.readingPlanStart(planExplore.id, planExplore.title)

                    ReadingPlans().goToPlanTarget(this, planExplore, getInFromHome)
                }, {
                    hud.dismiss()
                })
            }, 500)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // sync the toggle state after onRestoreInstanceState has occurred
        toggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // pass any configuration change to the drawer toggles
        toggle.onConfigurationChanged(newConfig)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Every menu choice goes to LeftSideMenu, and returning true marks the item as selected.
        LeftSideMenu(this).onNavigationItemSelected(item)
        return true
    }

    override fun onBackPressed() {
        // Back first closes an open drawer; otherwise it leaves this screen and opens HomeActivity
        // with a slide from the left.
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START)
        else {
            super.finish()
            super.onBackPressed()
            startActivity(Intent(this, HomeActivity::class.java))
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }
}
