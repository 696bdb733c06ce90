/*
 * Shows the audience entries attached to a verse, but only to a logged-in user. onCreate reads the
 * verse and element ids from the intent. A logged-out user is sent to AccountActivity with a
 * return_to marker. Otherwise a progress HUD shows while ChapterService.getContentsVerse fetches
 * the verse, and each "bios" entry becomes an Audience wrapped in a ListData row. Rows are bound
 * to the ListView, and a tap opens HistoryTabBioActivity for entries that have a description. The
 * overridden finish() always starts MainActivity, so any path that finishes this screen lands
 * there.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView

import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.adapter.list.ListArrayAudience
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.notes.Audience
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.UsersService

class HistoryTabBioListActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_tab_bio_list)
        actionBarTitle.text = Application.instance.resources.getString(R.string.audience)

        // Missing extras default to 0, and that 0 is then used both for the fetch and in the
        // return_to marker.
        val verse_id: Int = intent.getIntExtra("verse_id", 0)
        val element_id: Int = intent.getIntExtra("element_id", 0)

        if (!UsersService.isLoggedIn()) {
            // This calls the overridden finish(), so MainActivity is started before
            // AccountActivity below.
            finish()
            val intentAccount = Intent(this, AccountActivity::class.java)
            // The marker is pipe-joined, e.g. verse 12 and element 3 give
            // "HistoryTabBioActivity|12|3".
            intentAccount.putExtra("return_to", "HistoryTabBioActivity" + "|" + verse_id + "|" + element_id)
            startActivity(intentAccount)
            return
        }

        // The HUD is dismissed in both the success and the failure callback, so it never stays up
        // after the request ends.
        val hud = CustomSVProgressHUD(this)
        hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

        ChapterService.getContentsVerse(verse_id, { response ->
            hud.dismiss()

            val bios: ArrayList<ListData> = ArrayList()

            // An empty "bios" array yields an empty list, while a missing key makes getJSONArray
            // throw inside the callback.
            for (index in 0 until response.getJSONArray("bios").length()) {
                val audience: Audience = Audience(response.getJSONArray("bios").getJSONObject(index), "full_data")
                val listData = ListData(audience.title, false)
                listData.setModel(audience)
                bios.add(listData)
            }

            // If the layout has no actionList view, the safe calls skip both the adapter and the
            // click listener.
            val list_audience: ListView? = findViewById(R.id.actionList)
            val adapter_list_audience = ListArrayAudience(this, bios, R.layout.template_listview_audience)
            list_audience?.adapter = adapter_list_audience

            list_audience?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val audience = bios[position].getModel() as Audience

                // An empty description or the literal text "null" makes the row inert: tapping it
                // does nothing.
                if (audience.description.isNotEmpty() && audience.description != "null") {
                    val intentHistoryTabBioActivity = Intent(this, HistoryTabBioActivity::class.java)
                    // The whole Audience model travels as an intent extra rather than being
                    // refetched.
                    intentHistoryTabBioActivity.putExtra("bio", audience)
                    startActivity(intentHistoryTabBioActivity)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
        }, {
            hud.dismiss()
        })
    }

    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "Audience List View", "AudienceListView", null)
    }

    /**
     * Up behaves as Back, and the false result leaves no further Up handling to the framework.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }

    override fun finish() {
        super.finish()
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
