/*
 * Shows the details of one reading plan passed in the launching intent under "plan", logging a
 * select-content analytics event with referrer and author data, then filling the title, author,
 * timing, description and rating views and loading the plan and author images with Glide. Whether
 * the user already follows the plan is read from plan.username, which switches the main button
 * between continue and start and the rating bar between an editable user rating and a read-only
 * global rating. The rating bar and the start button both call ReadingPlansService and report
 * success through FirebaseEvent or show a CustomAlert on failure. Any call to finish also opens
 * ReadingPlansActivity with a slide transition.
 */
package com.melvarix.scriptureplus

import android.graphics.drawable.Drawable
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.gson.JsonObject
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.service.ReadingPlansService

class ReadingPlansAboutActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading_plan_about)
        this.actionBarTitle.text = resources.getString(R.string.aboutReadingPlan)
        // Without a plan extra nothing is shown; an error alert appears whose button closes the
        // screen.
        if(this.intent.getSerializableExtra("plan") != null){
            val plan = intent.getSerializableExtra("plan") as Plan
            val bundle = Bundle()
            // The referrer is "reading_plan" only when both the referring plan id and name are
            // absent; otherwise it is "related_plan" and whichever of the two is present is added,
            // each cut to 100 characters.
            if(this.intent.extras?.get("referer_plan_id")?.toString() == null && this.intent.getStringExtra("referer_plan_name") == null) {
                bundle.putString("ITEM_REFERRER", "reading_plan")
            }else{
                bundle.putString("ITEM_REFERRER", "related_plan")
                if(this.intent.extras?.get("referer_plan_id")?.toString() != null) {
                    // The id is read through extras.get and converted with toString, so the extra
                    // is accepted whatever type it was stored as.
                    bundle.putString("ITEM_REFERRER_ITEM_ID", this.intent.extras?.get("referer_plan_id")?.toString()?.take(100))
                }
                if(this.intent.getStringExtra("referer_plan_name") != null) {
                    bundle.putString("ITEM_REFERRER_ITEM_NAME", this.intent.getStringExtra("referer_plan_name")?.take(100))
                }
            }
            // The author id is left out if the plan has no creator or the creator has no id.
            plan.creator?.id?.let { bundle.putInt("AUTHOR_ID", it) }
            // If the creator or its name is null, Kotlin's toString on null yields the text
            // "null", which is what gets logged.
            bundle.putString("AUTHOR_NAME", plan.creator?.name.toString().take(100))
            FirebaseEvent.selectContent(bundle, plan.id, plan.title, "about_plan")
            val plan_title = findViewById<View>(R.id.plan_title) as TextView
            val plan_author = findViewById<View>(R.id.plan_author) as TextView
            val plan_author_title = findViewById<View>(R.id.plan_author_title) as TextView
            val plan_time_info = findViewById<View>(R.id.plan_time_info) as TextView
            val plan_description = findViewById<View>(R.id.plan_description) as TextView
            val plan_author_desc = findViewById<View>(R.id.plan_author_desc) as TextView
            val plan_rating = findViewById<View>(R.id.plan_rating) as RatingBar
            val plan_continue = findViewById<View>(R.id.plan_continue) as Button
            val plan_image = findViewById<View>(R.id.plan_image) as ImageView
            val plan_author_image = findViewById<View>(R.id.plan_author_image) as ImageView
            // The screen metrics give the pixel width used as the requested image width in both
            // Glide loads below.
            val metrics = DisplayMetrics()
            (this.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
            val url_of_plan_image = plan.getURLOfChartPlanImage(size = "l")
            try {
                // Any exception thrown while building this request is swallowed, leaving the
                // placeholder or an empty view.
                Glide.with(Application.getInstance().baseContext).load(url_of_plan_image).centerInside().placeholder(R.drawable.image_loading).apply(RequestOptions().override(metrics.widthPixels, 0)).into(plan_image)
            }catch (e: Exception){}

            // Chargement de l'image de l'auteur
            try {
                val url_of_author_image = plan.getURLOfAuthorImage(size = "s")
                Glide.with(Application.getInstance().baseContext).load(url_of_author_image).centerInside().placeholder(R.drawable.image_loading).apply(RequestOptions().override(metrics.widthPixels, 0)).listener(object :
                    RequestListener<Drawable?> {
                    // Hiding the author image on failure removes the empty slot; returning false
                    // lets Glide carry on with its normal failure handling on the target.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                        plan_author_image?.visibility = View.GONE
                        return false
                    }
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                }).into(plan_author_image)
            }catch (e: Exception){
                // An exception while building the URL or request hides the author image, the same
                // as a failed load.
                plan_author_image?.visibility = View.GONE
            }
            // The string resource carries {SECTIONS} and {MINUTES} placeholders; with 30 sections
            // and 10 daily minutes both are replaced by "30" and "10".
            val time_info = resources.getString(R.string.plan_time_info).replace("{SECTIONS}", plan.sections.toString()).replace("{MINUTES}", plan.minutes_daily.toString())
            plan_title.text = plan.title
            plan_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(24f))
            plan_author_title.text = plan.creator?.name
            plan_author_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(24f))
            plan_author.text = plan.creator?.name
            plan_author.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
            plan_time_info.text = time_info
            plan_time_info.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
            // The description is stored as HTML markup and is rendered into styled text here.
            plan_description.text = Html.fromHtml(plan.description)
            plan_description.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.getInstance().resources.displayMetrics), 1f)
            plan_description.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
            plan_author_desc.text = Html.fromHtml(plan.creator?.description)
            plan_author_desc.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.getInstance().resources.displayMetrics), 1f)
            plan_author_desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
            // A username that is neither empty nor the literal text "null" marks the plan as
            // already followed by the user, who may then rate it.
            if(plan.username != "null" && plan.username != ""){
                plan_continue.text = resources.getString(R.string.continue_plan)
                plan_rating.rating = plan.rating_user.toFloat()
                plan_rating.setIsIndicator(false)
            }else{
                plan_continue.text = resources.getString(R.string.start_plan)
                plan_rating.setIsIndicator(true)
                plan_rating.rating = plan.rating_global.toFloat()
            }
            // The listener is attached after the initial rating is assigned, so filling in the
            // stored value does not send a rating to the server.
            plan_rating.setOnRatingBarChangeListener { ratingBar: RatingBar?, rating: Float, fromUser: Boolean ->
                ReadingPlansService.setRating(plan.id, plan_rating.rating.toInt(), {
                    // On success the rating is copied into the plan held statically by the details
                    // screen matching the plan type, so that screen shows the new value without
                    // reloading.
                    if(plan.type == "Chronological"){
                        ReadingPlansDetailsChronoActivity.plan?.rating_user = plan_rating.rating.toInt()
                    }else{
                        ReadingPlansDetailsTopicalActivity.plan?.rating_user = plan_rating.rating.toInt()
                    }
                    FirebaseEvent.readingPlanRating(plan.id, plan.title, plan_rating.rating.toInt())
                }, {
                    CustomAlert(this, "Error", resources.getString(R.string.syncError)).show()
                })
            }
            plan_continue.setOnClickListener {
                // A plan already followed just closes this screen, which through finish returns to
                // the plans list.
                if(plan.username != "null" && plan.username != ""){
                    finish()
                }else{
                    // Starting a plan first records a completion of 0 on the server; only after
                    // that succeeds are the progress and start events logged and the reading
                    // screen opened.
                    val dataBody = JsonObject()
                    dataBody.addProperty("plan_completion", 0)
                    ReadingPlansService.setCompletions(plan.id, dataBody, {
                        FirebaseEvent.readingPlanProgress(plan.id, plan.title, 0f, plan.type)
                        FirebaseEvent.readingPlanStart(plan.id, plan.title)
                        goToPlanContent(plan)
                    }, {
                        CustomAlert(this, "Error", resources.getString(R.string.syncError)).show()
                    })
                }
            }
        }else{
            val alertModale = CustomAlert(this, "Error", resources.getString(R.string.syncError))
            alertModale.setButtonOK(resources.getString(R.string.try_again)) { this.finish() }
            alertModale.show()
        }
    }

    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "Reading Plans About View", "ReadingPlansAboutView", null)
    }

    /**
     * Aller à la page de lecture du plan
     */
    fun goToPlanContent(plan: Plan){
        // Opening the plan's reading screen is left to ReadingPlans, which is given this activity
        // and the plan.
        ReadingPlans().goToPlanTarget(this, plan)
    }

    /**
     * Starting ReadingPlansActivity here means every exit, including the start button's flow and
     * the error alert, lands on the plans list.
     */
    override fun finish() {
        super.finish()
        startActivity(Intent(this, ReadingPlansActivity::class.java))
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Navigating up is handled like the back button, and false is returned after that handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }
}
