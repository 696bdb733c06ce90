/*
 * Lists the versions of the currently selected book in two lists, split by the language codes "es"
 * and "en", and lets the user open, download or delete a version. onCreate fills both ListData
 * lists through loadVersions, then builds one adapter per list that share a single menu callback,
 * and sizes each ListView to its row count. Opening a version goes through selectVersion, which
 * stores it in AppStatusService and replaces this screen with MainActivity. Back and up return to
 * NavigationActivity instead.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.melvarix.scriptureplus.adapter.list.ListArrayNavigationVersion
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.DisplayTheme
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.models.BookVersion
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.BooksService
import com.melvarix.scriptureplus.service.OptionsService

import io.realm.RealmList

import java.util.ArrayList

class NavigationVersionActivity : ApplicationAppCompatActivityWithActionBar() {
    /**
     * Both adapters are null until onCreate builds them, so every call on them uses a safe call.
     */
    var adapterES: ListArrayNavigationVersion? = null
    var adapterEN: ListArrayNavigationVersion? = null
    private var namesES: ArrayList<ListData>? = null
    private var namesEN: ArrayList<ListData>? = null
    /**
     * Holds the versions of the selected book, read in loadVersions; onReadNow searches it by id
     * to map a tapped row back to its version.
     */
    private var bookVersions: RealmList<BookVersion>? = null
    /**
     * A row is marked selected only when its version equals this value.
     */
    private var selectedVersion: BookVersion? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        DisplayTheme(this).setThemeWithActionBar()
        setContentView(R.layout.activity_navigation_version)

        actionBarTitle.text = resources.getString(R.string.version)

        namesES = ArrayList()
        namesEN = ArrayList()

        val actionListES = findViewById<View>(R.id.actionListES) as ListView
        val actionListEN = findViewById<View>(R.id.actionListEN) as ListView

        // Each listener passes its own list and the tapped position to onReadNow; the other lambda
        // parameters are unused.
        actionListES.onItemClickListener = AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, l: Long -> onReadNow(namesES, i) }
        actionListEN.onItemClickListener = AdapterView.OnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, l: Long -> onReadNow(namesEN, i) }

        // This runs before the adapters exist, so the adapter calls inside loadVersions are
        // skipped and only the lists are filled in place; the adapters below then receive lists
        // that are already populated.
        loadVersions()

        // This one callback object serves both adapters, so each action handles a version from
        // either language.
        val onMenuItemClick = object : ListArrayNavigationVersion.OnMenuItemClick {
            override fun onReadNow(bookVersion: BookVersion) {
                selectVersion(bookVersion)
            }

            override fun onDelete(bookVersion: BookVersion) {
                val deleteAlert = CustomAlert(this@NavigationVersionActivity, resources.getString(R.string.delete_version), resources.getString(R.string.delete_version_msj))
                // The event is logged and deleteVerses runs only after the user confirms; cancel
                // just closes the alert.
                deleteAlert.setButtonOK(resources.getString(R.string.continuar)) {
                    FirebaseEvent.selectItem(arrayOf(), "navigation_delete_version", "Navigation Delete Version")
                    val hud = CustomSVProgressHUD(this@NavigationVersionActivity)
                    hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                    BooksService.deleteVerses(bookVersion, {
                        hud.dismiss()
                        // Both adapters are refreshed because the callback does not know which
                        // list holds the version.
                        adapterES?.notifyDataSetChanged()
                        adapterEN?.notifyDataSetChanged()
                    }) {
                        hud.dismiss()
                        val handler = Handler(Looper.getMainLooper())
                        // The error alert is posted to the main looper 500 ms later, after the HUD
                        // has already been dismissed.
                        handler.postDelayed({
                            val alert = CustomAlert(this@NavigationVersionActivity, "Error", resources.getString(R.string.genericError))
                            alert.setButtonOK(resources.getString(R.string.try_again)) {}
                            alert.show()
                        }, 500)
                    }
                }
                deleteAlert.setButtonClose(resources.getString(R.string.cancel)) {}
                deleteAlert.show()
            }

            override fun onDownload(bookVersion: BookVersion) {
                val hud = CustomSVProgressHUD(this@NavigationVersionActivity)
                hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
                FirebaseEvent.selectItem(arrayOf(), "navigation_download_version", "Navigation Download Version")
                BooksService.loadVerses(bookVersion, false, {
                    hud.dismiss()
                    adapterES?.notifyDataSetChanged()
                    adapterEN?.notifyDataSetChanged()
                }) {
                    hud.dismiss()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        val alert = CustomAlert(this@NavigationVersionActivity, "Error", resources.getString(R.string.syncError))
                        alert.setButtonOK(resources.getString(R.string.try_again)) {}
                        alert.show()
                    }, 500)
                }
            }
        }
        adapterES = ListArrayNavigationVersion(this, namesES!!, onMenuItemClick)
        actionListES.adapter = adapterES

        adapterEN = ListArrayNavigationVersion(this, namesEN!!, onMenuItemClick)
        actionListEN.adapter = adapterEN

        // Height is row count × 50 dp converted to pixels, so every row gets room; for example 3
        // rows give 150 dp, which is 300 px at density 2.0. An empty list gets height 0.
        var shortPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (namesEN!!.size * 50).toFloat(), this.resources.displayMetrics)
        var params = actionListEN.layoutParams
        params.height = shortPx.toInt()
        actionListEN.layoutParams = params

        shortPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (namesES!!.size * 50).toFloat(), this.resources.displayMetrics)
        params = actionListES.layoutParams
        params.height = shortPx.toInt()
        actionListES.layoutParams = params
    }

    /**
     * Scans every version for one whose id matches the tapped row's id, and the last match wins.
     * If none matches, nothing happens. This throws if bookVersions is still null.
     */
    private fun onReadNow(elements: ArrayList<ListData>?, position: Int) {
        var bookVersion: BookVersion? = null
        for (i in bookVersions!!.indices) {
            val bv = bookVersions?.get(i)
            if (bv?.id == elements?.get(position)?.id) {
                bookVersion = bv
            }
        }
        if (bookVersion != null) {
            selectVersion(bookVersion)
        }
    }

    override fun onResume() {
        super.onResume()

        FirebaseEvent.currentScreen(this, "Version Selector View", "VersionSelectorView", null)
    }

    /**
     * Requires AppStatusService.selectedBook to be non-null, since the `!!` throws otherwise.
     * Versions whose lang is neither "es" nor "en" appear in neither list.
     */
    private fun loadVersions() {
        bookVersions = AppStatusService.selectedBook?.versions
        selectedVersion = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)

        namesES?.clear()
        namesEN?.clear()
        for (bookVersion in bookVersions!!) {
            val selected = bookVersion == selectedVersion
            // The row label is the title followed by idLabel() in parentheses, and the version and
            // its id are kept on the row for lookups.
            val listData = ListData(bookVersion.title!! + " (" + bookVersion.idLabel() + ")", selected)
            listData.model = bookVersion
            listData.id = bookVersion.id
            if (bookVersion.lang == "es")
                namesES?.add(listData)
            if (bookVersion.lang == "en")
                namesEN?.add(listData)
        }
        // An empty language list hides its header text view, leaving no visible section for that
        // language.
        if (namesES?.size == 0) {
            val txtLangES = findViewById<View>(R.id.txt_lang_es) as TextView
            txtLangES.visibility = View.GONE
        }
        if (namesEN?.size == 0) {
            val txtLangEN = findViewById<View>(R.id.txt_lang_en) as TextView
            txtLangEN.visibility = View.GONE
        }

        adapterES?.updateList(namesES!!)
        adapterES?.notifyDataSetChanged()

        adapterEN?.updateList(namesEN!!)
        adapterEN?.notifyDataSetChanged()
    }

    /**
     * Stores the choice before starting MainActivity, and finish removes this screen so back does
     * not return to it.
     */
    private fun selectVersion(bookVersion: BookVersion) {
        AppStatusService.setSelectedVersion(bookVersion)
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        finish()
    }

    /**
     * After the default back handling, NavigationActivity is started explicitly with a left slide
     * animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        backToNavigation()
    }

    override fun onSupportNavigateUp(): Boolean {
        super.onSupportNavigateUp()
        backToNavigation()
        // Returns false after the explicit navigation to NavigationActivity has already been
        // started.
        return false
    }

    private fun backToNavigation() {
        val intent = Intent(this, NavigationActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }
}
