/*
 * Shows all the study content attached to one verse as swipeable pages, starting on the item the
 * caller asked for. onCreate reads the verse_id, element_id and type extras and fetches the verse
 * contents through ChapterService. It turns each JSON array into AbstractContent subclasses and
 * hands the combined list to InsightViewPager. Each page selection updates the action bar title
 * and calls setCurrentInsightView, which logs an analytics event and stores the title and message
 * that the share menu item reads later. Because finish is overridden, every exit from this screen
 * returns to MainActivity.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.viewpager.widget.ViewPager

import com.melvarix.scriptureplus.adapter.gallery.InsightViewPager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.Share
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.models.notes.AbstractContent
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.models.notes.Evidence
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.OptionsService
import com.melvarix.scriptureplus.service.UsersService

import java.util.ArrayList

import me.relex.circleindicator.CircleIndicator

import org.json.JSONArray

class GalleryInsightActivity : ApplicationAppCompatActivityWithActionBar() {
    /**
     * Title for the share action of the current page, set through setShareContent; when it is null
     * or empty, the share item sends shareMessage as a URL instead of as titled text.
     */
    var shareTitles: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_insight)
        actionBarTitle.text = resources.getString(R.string.insights)

        // Missing id extras default to 0, and type is null when the extra is absent.
        val verseId = intent.getIntExtra("verse_id", 0)
        val elementId = intent.getIntExtra("element_id", 0)
        val type = intent.getStringExtra("type")

        // When no user is logged in, the activity finishes and opens AccountActivity with a
        // return_to value that joins the activity name, verse id, element id and type with "|",
        // for example "GalleryInsightActivity|12|5|QA". Since finish is overridden, MainActivity
        // is started before AccountActivity.
        if(!UsersService.isLoggedIn) {
            this.finish()
            val intent = Intent(this, AccountActivity::class.java)
            intent.putExtra("return_to", "GalleryInsightActivity|$verseId|$elementId|$type")
            startActivity(intent)
        }

        // Both the success and the failure callback of the fetch dismiss this HUD.
        var hud = CustomSVProgressHUD(this)
        hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

        ChapterService.getContentsVerse(verseId, { json ->
            hud.dismiss()

            // A missing key yields an empty JSONArray, so the matching loop below runs zero times.
            val knoWhyArr = if(json.has("scripture_knowhys")) json.getJSONArray("scripture_knowhys") else JSONArray()
            val commetaryArr = if(json.has("commentaries")) json.getJSONArray("commentaries") else JSONArray()
            val quotesArr = if(json.has("quotes")) json.getJSONArray("quotes") else JSONArray()
            val qasArr = if(json.has("qas")) json.getJSONArray("qas") else JSONArray()
            val insightsArr = if(json.has("pgpcinsights")) json.getJSONArray("pgpcinsights") else JSONArray()
            val evidenceArr = if(json.has("evc_evidences")) json.getJSONArray("evc_evidences") else JSONArray()

            // The order of the loops, not the order of the reads above, sets the page order:
            // commentaries, KnoWhys, insight posts, QAs, quotes, then evidences, each built with
            // "full_data".
            val arrIns: ArrayList<AbstractContent>
            arrIns = ArrayList()

            var i = 0
            val countCommetaryArr = commetaryArr.length()
            while (i < countCommetaryArr) {
                val commentary = commetaryArr.getJSONObject(i)
                arrIns.add(Commentary(commentary, "full_data"))
                i++
            }
            i = 0
            val countKnoWhyArr = knoWhyArr.length()
            while (i < countKnoWhyArr) {
                val knowhy = knoWhyArr.getJSONObject(i)
                arrIns.add(KnoWhy(knowhy, "full_data"))
                i++
            }
            i = 0
            val countInsightArr = insightsArr.length()
            while (i < countInsightArr) {
                val insight = insightsArr.getJSONObject(i)
                arrIns.add(PGPinsightPost(insight, "full_data"))
                i++
            }
            i = 0
            val countQasArr = qasArr.length()
            while (i < countQasArr) {
                val question = qasArr.getJSONObject(i)
                arrIns.add(QA(question, "full_data"))
                i++
            }
            i = 0
            val countQuotesArr = quotesArr.length()
            while (i < countQuotesArr) {
                val cite = quotesArr.getJSONObject(i)
                arrIns.add(Quote(cite, "full_data"))
                i++
            }
            i = 0
            val countEvidenceArr = evidenceArr.length()
            while (i < countEvidenceArr) {
                val evidence = evidenceArr.getJSONObject(i)
                arrIns.add(Evidence(evidence, "full_data"))
                i++
            }

            // Start on the last item matching the requested element id and type
            var currentItem = 0
            // Type is matched as a substring of the fully qualified class name, so type "QA" with
            // elementId 7 selects a QA whose id is 7, because its class name ends in ".QA". With
            // no match, paging starts at 0. Type must be non-null whenever some item's id equals
            // elementId, because the !! would throw otherwise.
            i = 0
            val countArrIns = arrIns.size
            while (i < countArrIns) {
                if(elementId == arrIns[i].id) {
                    if(arrIns[i]::class.java.name.contains(type!!)) {
                        currentItem = i
                    }
                }
                i++
            }

            val viewPager = findViewById<ViewPager>(R.id.insigh_pager)
            // The adapter's callback closes the activity, and the overridden finish then opens
            // MainActivity.
            viewPager.adapter = InsightViewPager(this, arrIns, {
                this.finish()
            })

            val indicator = findViewById<CircleIndicator>(R.id.indicator)
            // The indicator is attached after the adapter is set, so it can read the page count.
            indicator.setViewPager(viewPager)

            // On an empty list, arrIns[currentItem] would throw, so the generic title is shown
            // instead. Index 0 then throws inside setCurrentInsightView and is caught there, so no
            // share content is set.
            if(arrIns.size > 0) {
                viewPager.currentItem = currentItem
                actionBarTitle.text = getTitle(arrIns[currentItem].type)
                setCurrentInsightView(currentItem, arrIns)
            } else {
                actionBarTitle.text = resources.getString(R.string.insights)
                setCurrentInsightView(0, arrIns)
            }

            // Only onPageSelected acts, keeping the title and share content in step with swipes.
            viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) { }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    actionBarTitle.text = getTitle(arrIns[position].type)
                    setCurrentInsightView(position, arrIns)
                }
            })
        }, {
            // On a failed fetch, only the HUD is dismissed, and the pager gets no adapter.
            hud.dismiss()
        })
    }

    /**
     * Picks a branch by a substring of the item's runtime class name, sends a FirebaseEvent with
     * the id, title, collection key, label and screen name, then stores share content. Commentary,
     * Quote and QA items share a title with text. Insight posts, KnoWhys and evidences pass a null
     * title, so the share item takes the URL path. Any exception, including an index out of range,
     * is caught here.
     */
    private fun setCurrentInsightView(position: Int, arrIns: ArrayList<AbstractContent>) {
        var shareDescription = ""
        try {
            if(arrIns[position]::class.java.name.contains("Commentary")){
                val nCommentary = arrIns[position] as Commentary
                FirebaseEvent.StudyFirebaseSendEvent(this, nCommentary.id, nCommentary.title,
                    "commentaries", "Commentary " + nCommentary.title.trim(), "Commentary")

                // Share Info
                shareDescription = nCommentary.html
                setShareContent(nCommentary.title, shareDescription)
            } else if(arrIns[position]::class.java.name.contains("Quote")) {
                val nQuote = arrIns[position] as Quote
                FirebaseEvent.StudyFirebaseSendEvent(this, nQuote.id, nQuote.title,
                    "quotes", "Quote " + nQuote.title.trim(), "Quote")

                // Share Info
                shareDescription =  nQuote.html
                setShareContent(nQuote.title, shareDescription)
            } else if(arrIns[position]::class.java.name.contains("PGPinsightPost")) {
                val nInsight = arrIns[position] as PGPinsightPost
                FirebaseEvent.StudyFirebaseSendEvent(this, nInsight.id, nInsight.title,
                    "pgpcinsights", nInsight.author, "Insights")

                // Share Info
                shareDescription = nInsight.url
                setShareContent(null, shareDescription)
            } else if(arrIns[position]::class.java.name.contains("KnoWhy")) {
                val nKnoWhy = arrIns[position] as KnoWhy
                // The KnoWhy share link is the host for the current language joined with the slug,
                // and "es" selects the second host.
                var host = "https://knowhy.scripture-content.example";
                if(OptionsService.getLanguage() == "es"){
                    host = "https://scripture-content-es.example";
                }
                shareDescription = host + nKnoWhy.slug
                FirebaseEvent.StudyFirebaseSendEvent(this, nKnoWhy.id, nKnoWhy.title,
                    "knowhys", "Knowhy #" + nKnoWhy.number, "KnowhyView")

                setShareContent(null, shareDescription)
            } else if(arrIns[position]::class.java.name.contains("Evidence")) {
                val nEvidence = arrIns[position] as Evidence
                FirebaseEvent.StudyFirebaseSendEvent(this, nEvidence.id, nEvidence.title,
                    "Evidence", "Evidence #" + nEvidence.number, "EvidenceView")

                setShareContent(null, "Pending")
            } else if(arrIns[position]::class.java.name.contains("QA")) {
                val nQuery = arrIns[position] as QA
                // Share Info
                shareDescription = nQuery.answer
                FirebaseEvent.StudyFirebaseSendEvent(this, nQuery.id, nQuery.question.trim(),
                    "qas", "QA " + nQuery.question, "QA")
                setShareContent(nQuery.question, shareDescription)
            }
        }catch (ex: Exception){

        }
    }

    /**
     * The title is kept in this class, while the message goes to the inherited shareMessage that
     * onOptionsItemSelected reads.
     */
    private fun setShareContent(titles: String?, messages: String?){
        shareTitles = titles
        shareMessage = messages
    }

    /**
     * Maps a content type to its display string, and any other value, including null, falls back
     * to the generic insights title.
     */
    private fun getTitle(type: String?): String {
        when (type) {
            "Commentary" -> return resources.getString(R.string.commentary)
            "Quote" -> return resources.getString(R.string.quote)
            "KnoWhy" -> return resources.getString(R.string.knowhy)
            "Evidence" -> return resources.getString(R.string.evc_evidence)
            "QA" -> return resources.getString(R.string.query)
        }
        return resources.getString(R.string.insights)
    }

    //MARK: Action bar
    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves like the back button, and false is returned after the back handling
        // has run.
        super.onBackPressed()
        return false
    }

    override fun finish() {
        // Every finish, whether from the up arrow, the adapter callback or the login redirect,
        // opens MainActivity and plays the left-slide transition.
        super.finish()
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    //MARK: Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The sharing menu is inflated before super, and returning true makes the menu show.
        menuInflater.inflate(R.menu.header_sharing, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.share) {
            try {
                // A non-empty title sends title plus message as text; otherwise the message is
                // sent as a URL. Errors from Share are printed rather than rethrown.
                if(shareTitles != null && shareTitles!!.isNotEmpty()) {
                    val share = Share(this)
                    share.text(shareTitles!!, shareMessage)
                } else {
                    val share = Share(this)
                    share.url(shareMessage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Every item, including share, is also passed to super, so the base class can handle its
        // own items.
        return super.onOptionsItemSelected(item)
    }
}
