/*
 * Shows the details screen for a reading plan opened from search. Only the id of the intent's plan
 * is used: it is matched against the list that ReadingPlansService.getPlans returns, and the
 * views, analytics and listeners are set up inside that success callback. A fetched plan whose
 * username is neither empty nor the text "null" is sent to its content through goToPlanContent,
 * which hands off to ReadingPlans().goToPlanTarget. Any other plan gets a Start button that first
 * saves a zero completion. Service failures and a missing extra are reported with CustomAlert
 * dialogs.
 */
package com.melvarix.scriptureplus

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.ReadingPlans
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.models.reading_plan.Plan
import com.melvarix.scriptureplus.service.ReadingPlansService

/**
 * Needs a serializable Plan under the "readingPlan" extra. Without it, the screen shows a sync
 * error instead of loading anything.
 */
class SearchDetailReadingPlanActivity : ApplicationAppCompatActivityWithActionBar() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_detail_reading_plan)
        actionBarTitle.text = resources.getString(R.string.readingPlans)
        if (intent.getSerializableExtra("readingPlan") != null) {
            val progressHUD = CustomSVProgressHUD(this)
            // The HUD stays up while getPlans runs. Both the success and failure callbacks dismiss
            // it, including the case where no plan matches.
            progressHUD.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
            // Only the id of this plan is read. Every value shown comes from the matching entry in
            // the fetched list.
            val planRef = intent.getSerializableExtra("readingPlan") as Plan
            com.melvarix.scriptureplus.service.ReadingPlansService.getPlans({ plansData ->
                // Look up the full plan matching the one passed in the intent
                val plan = plansData.find { it.id == planRef.id }
                // If no fetched plan has the id, no view is filled and no listener is set, so the
                // layout keeps its XML defaults.
                if (plan != null) {
                    val bundle = Bundle()
                    bundle.putString("ITEM_REFERRER", "search")
                    // The author id is only added when the plan has a creator with an id.
                    plan.creator?.id?.let { bundle.putInt("AUTHOR_ID", it) }
                    // Kotlin's toString on a null receiver gives "null", so a missing creator or
                    // name is sent as the text "null". The result is then cut to its first 100
                    // characters.
                    bundle.putString("AUTHOR_NAME", plan.creator?.name.toString().take(100))
                    FirebaseEvent.selectContent(
                        bundle,
                        plan.id,
                        plan.title,
                        "about_plan"
                    )
                    val pTitle = findViewById<TextView>(R.id.plan_title)
                    val pAuthor = findViewById<TextView>(R.id.plan_author)
                    val pAuthorTitle = findViewById<TextView>(R.id.plan_author_title)
                    val pTimeInfo = findViewById<TextView>(R.id.plan_time_info)
                    val pDescription = findViewById<TextView>(R.id.plan_description)
                    val pAuthorDesc = findViewById<TextView>(R.id.plan_author_desc)
                    val pRating = findViewById<RatingBar>(R.id.plan_rating)
                    val pContinue = findViewById<Button>(R.id.plan_continue)
                    val pImage = findViewById<ImageView>(R.id.plan_image)
                    val pAuthorImage = findViewById<ImageView>(R.id.plan_author_image)
                    // This is the same username test the Continue listener uses. A plan that
                    // passes it goes straight to its content. Any other plan gets the start-plan
                    // label, and its rating bar becomes an indicator showing the global rating, so
                    // the user cannot change it.
                    if (plan.username != "null" && plan.username != "") {
                        progressHUD.dismiss()
                        goToPlanContent(plan)
                    } else {
                        pContinue.text =
                            resources.getString(R.string.start_plan)
                        pRating.setIsIndicator(true)
                        pRating.rating = plan.rating_global.toFloat()
                    }
                    // The screen width in pixels is read once and passed as the width to Glide's
                    // override for both the plan image and the author image.
                    val metrics = DisplayMetrics()
                    val windowManager =
                        getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.defaultDisplay.getMetrics(metrics)
                    val img = plan.getURLOfChartPlanImage("l")
                    // An exception while starting the plan image load is swallowed, and pImage
                    // keeps what the layout gave it.
                    try {
                        Glide.with(Application.instance.baseContext)
                            .load(img)
                            .centerInside()
                            .placeholder(R.drawable.image_loading)
                            .apply(RequestOptions().override(metrics.widthPixels, 0))
                            .into(pImage)
                    } catch (e: Exception) {
                    }
                    try {
                        val durl = plan.getURLOfAuthorImage("s")
                        Glide.with(Application.instance.baseContext)
                            .load(durl)
                            .centerInside()
                            .placeholder(R.drawable.image_loading)
                            .apply(RequestOptions().override(metrics.widthPixels, 0))
                            .listener(object : RequestListener<Drawable?> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any,
                                    target: Target<Drawable?>,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    if (pAuthorImage != null) {
                                        pAuthorImage.visibility = View.GONE
                                    }
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any,
                                    target: Target<Drawable?>,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    return false
                                }
                            })
                            .into(pAuthorImage)
                    } catch (e: Exception) {
                        // An exception while building the author image request hides the view too,
                        // the same as a failed load.
                        if (pAuthorImage != null) {
                            pAuthorImage.visibility = View.GONE
                        }
                    }
                    // Example: a plan with 30 sections and 15 daily minutes has its {SECTIONS} and
                    // {MINUTES} placeholders replaced with "30" and "15".
                    val timeInfo = resources.getString(R.string.plan_time_info)
                        .replace("{SECTIONS}", plan.sections.toString())
                        .replace("{MINUTES}", plan.minutes_daily.toString())
                    pTitle.text = plan.title
                    // Base sizes go through AppRun.calculateFontSize and are applied in sp. The
                    // plan title and author heading use 24, and the other texts use 17.
                    pTitle.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        AppRun.calculateFontSize(24f)
                    )
                    pAuthorTitle.text = plan.creator?.name
                    pAuthorTitle.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        AppRun.calculateFontSize(24f)
                    )
                    pAuthor.text = plan.creator?.name
                    pAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
                    pTimeInfo.text = timeInfo
                    pTimeInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
                    // The description is HTML, so it is rendered as styled text rather than shown
                    // as raw markup.
                    pDescription.text = Html.fromHtml(plan.description)
                    // An 8 dip base goes through AppRun.calculateInterlineSize and is converted to
                    // pixels with the application's display metrics. The result is added as extra
                    // line spacing, with the multiplier left at 1.
                    pDescription.setLineSpacing(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            AppRun.calculateInterlineSize(8f),
                            Application.instance.resources.displayMetrics
                        ), 1f
                    )
                    pDescription.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        AppRun.calculateFontSize(17f)
                    )
                    pAuthorDesc.text =
                        Html.fromHtml(plan.creator?.description)
                    pAuthorDesc.setLineSpacing(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            AppRun.calculateInterlineSize(8f),
                            Application.instance.resources.displayMetrics
                        ), 1f
                    )
                    pAuthorDesc.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        AppRun.calculateFontSize(17f)
                    )
                    // Sends the bar's current rating truncated to an int, so 3.5 becomes 3, not
                    // the listener's rating argument. Failure shows a generic error.
                    pRating.onRatingBarChangeListener =
                        RatingBar.OnRatingBarChangeListener { ratingBar: RatingBar?, rating: Float, fromUser: Boolean ->
                            com.melvarix.scriptureplus.service.ReadingPlansService.setRating(
                                plan.id,
                                pRating.rating.toInt(),
                                {
                                    // This runs only after the server accepts the rating. The
                                    // saved value is copied into the static plan of the details
                                    // screen for this plan type, and only when that plan is
                                    // non-null. "Chronological" goes to the chrono screen and
                                    // every other type goes to the topical one.
                                    if (plan.type == "Chronological") {
                                        if (ReadingPlansDetailsChronoActivity.plan != null) {
                                            ReadingPlansDetailsChronoActivity.plan!!.rating_user =
                                                pRating.rating.toInt()
                                        }
                                    } else {
                                        if (ReadingPlansDetailsTopicalActivity.plan != null) {
                                            ReadingPlansDetailsTopicalActivity.plan!!.rating_user =
                                                pRating.rating.toInt()
                                        }
                                    }
                                    // Analytics records the same truncated rating that was sent to
                                    // the server.
                                    FirebaseEvent.readingPlanRating(
                                        plan.id,
                                        plan.title,
                                        pRating.rating.toInt()
                                    )
                                },
                                { showGenericError() })
                        }
                    val contextRef = this
                    pContinue.setOnClickListener {
                        // The username is checked again at click time, so the button does the same
                        // thing as the check made when the plan loaded.
                        if (plan.username != "null" && plan.username != "") {
                            contextRef.goToPlanContent(plan)
                        } else {
                            // Starting a plan records completion 0. Progress and start events are
                            // logged and navigation happens only after the call succeeds; on
                            // failure a generic error is shown.
                            val completions = JsonObject()
                            // The plan is started with a completion of 0. The progress and start
                            // events are logged and navigation happens only in the success
                            // callback.
                            completions.addProperty("plan_completion", 0)
                            ReadingPlansService.setCompletions(plan.id, completions, {
                                FirebaseEvent.readingPlanProgress(
                                    plan.id, plan.title, 0f, plan.type
                                )
                                FirebaseEvent.readingPlanStart(plan.id, plan.title)
                                contextRef.goToPlanContent(plan)
                            }, { showGenericError() })
                        }
                    }
                }
                // The HUD is dismissed whether or not a matching plan was found.
                progressHUD.dismiss()
            }, {
                progressHUD.dismiss()
                // After the HUD is dismissed, the generic error alert waits 500 ms on the main
                // looper before it appears.
                Handler(Looper.getMainLooper()).postDelayed({
                    val genericErrorAlert = CustomAlert(
                        this@SearchDetailReadingPlanActivity,
                        "Error",
                        resources.getString(R.string.genericError),
                    )
                    genericErrorAlert.show()
                }, 500)
            })
        } else {
            val alert = CustomAlert(
                this,
                "Error",
                resources.getString(R.string.syncError),
            )
            // The try-again button only closes the activity. It does not repeat the lookup.
            alert.setButtonOK(resources.getString(R.string.try_again)) { this.finish() }
            alert.show()
        }
    }

    /**
     * The screen view is logged on every resume with no extra parameters, separately from the
     * select-content event sent once the plan loads.
     */
    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(
            this,
            "Reading Plans About View",
            "ReadingPlansAboutView",
            null
        );
    }

    /**
     * Each call creates a new ReadingPlans and lets goToPlanTarget choose where the plan opens.
     * Both the load path and the Continue button use it.
     */
    fun goToPlanContent(plan: Plan) {
        ReadingPlans().goToPlanTarget(this, plan)
    }

    /**
     * Posting to the main looper means service error callbacks can call this without knowing which
     * thread they run on.
     */
    private fun showGenericError() {
        Handler(Looper.getMainLooper()).post {
            CustomAlert(this, "Error", resources.getString(R.string.genericError)).show()
        }
    }

    /**
     * The action bar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }

    /**
     * Every call to finish, including the one from the try-again button, plays the slide-in-left
     * and slide-out-right transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
