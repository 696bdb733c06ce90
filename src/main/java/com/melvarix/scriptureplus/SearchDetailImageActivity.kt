/*
 * Shows one image taken from the "media" intent extra: a Glide preview that opens a larger popup
 * on tap, plus title, author and year, an HTML description and an optional source. All the work
 * happens in onCreate, and every text size passes through AppRun's font scaling. It finishes by
 * logging a select-content event and the current screen to Firebase. Without the extra, only the
 * layout and the action bar title are set. Leaving the screen plays a slide transition.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.modal.PhotoFullWindow
import com.melvarix.scriptureplus.models.notes.MediaImage

class SearchDetailImageActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_detail_image)
        this.actionBarTitle.text =  this.resources.getString(R.string.image)
		
        // The cast on the next line depends on this check, so the extra is read twice.
        if (this.intent.getSerializableExtra("media") != null) {
            val image = this.intent.getSerializableExtra("media") as MediaImage

            // Fixes the preview at 600 px high before the load, so the placeholder and the final
            // image take the same space.
            this.findViewById<ImageView>(R.id.image_image).layoutParams.height = 600
			
            try {
                // Loads the "l" URL. Any Exception or OutOfMemoryError raised while starting the
                // load is caught and ignored, so the rest of the screen still fills in.
                Glide.with(Application.instance.baseContext)
                    .load(image.getURL("l"))
                    .centerInside()
                    .placeholder(R.drawable.image_loading_outline)
                    .apply(RequestOptions().override(0, 600))
                    .into(this.findViewById<ImageView>(R.id.image_image))
            } catch (e: Exception) {
            } catch (e: OutOfMemoryError) {
            }

            // The tap opens PhotoFullWindow over the window's root view with the "xl" URL rather
            // than the "l" one used for the preview.
            this.findViewById<ImageView>(R.id.image_image).setOnClickListener {
                PhotoFullWindow(this, R.layout.template_popup_photo_full, this.window.decorView.rootView, image.getURL("xl") )
            }

            this.findViewById<TextView>(R.id.image_title).text = image.title.trim()
            this.findViewById<TextView>(R.id.image_title).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(24f).toFloat())

            // The year is added only when it is positive: author "Anon " with year 1890 gives
            // "Anon, 1890", and with year 0 gives "Anon".
            val authorDate: String
            if (image.year > 0) {
                authorDate = image.author.trim() + ", " + image.year
            } else {
                authorDate = image.author.trim()
            }
            this.findViewById<TextView>(R.id.image_author).text = authorDate
            this.findViewById<TextView>(R.id.image_author).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f).toFloat())

            this.findViewById<TextView>(R.id.image_desc).text = Html.fromHtml(image.description_long)
            this.findViewById<TextView>(R.id.image_desc).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f).toFloat())
            // Extra line spacing is AppRun's interline size for 8, converted from dp to pixels,
            // with a multiplier of 1.
            this.findViewById<TextView>(R.id.image_desc).setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.instance.resources.displayMetrics), 1f)

            // Any imageType other than "image" counts as a chart. This label goes into every
            // Firebase event below.
            val strType = if (image.imageType == "image") { "images" } else { "charts"  }

            // An empty source leaves the source view as laid out. A valid URL becomes a tappable
            // link under the label, and any other text is shown plainly on a new line.
            if (image.source != "") {
                if (URLUtil.isValidUrl(image.source)) {
                    this.findViewById<TextView>(R.id.image_source).text = Html.fromHtml(Application.instance.resources.getString(R.string.source)+"<br/><a href='"+image.source+"'>" + image.source+ "</a> ")
                    // Logs externalUrl before startActivity, so the event is recorded even when no
                    // app can open the URI. Any exception from the launch is ignored.
                    this.findViewById<TextView>(R.id.image_source).setOnClickListener {
                        try{
                            val intent = Intent(Intent.ACTION_VIEW)
                            val uri: Uri = Uri.parse(image.source)
                            intent.data = uri
                            // Log event
                            FirebaseEvent.externalUrl(uri, strType, image.id.toString(), image.title)
                            this.startActivity(intent)
                        }catch (e: Exception){
                        }
                    }
                } else {
                    this.findViewById<TextView>(R.id.image_source).text = Application.instance.resources.getString(R.string.source) + " \n" + image.source
                }
                this.findViewById<TextView>(R.id.image_source).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f).toFloat())
            }

            val params = Bundle()
            params.putString("ITEM_REFERRER", "search")
            // Keeps at most the first 100 characters of the author name; a 130-character name is
            // cut to 100.
            params.putString("AUTHOR_NAME", image.author.take(100))
            FirebaseEvent.selectContent(params, image.id, image.title.trim(), strType )

            // The same id, trimmed title, type and "search" referrer are sent with the screen
            // view.
            val arrFirebase = bundleOf(
                "object_id" to image.id,
                "object_name" to image.title.trim(),
                "object_type" to strType,
                "object_referrer" to "search"
            )
            FirebaseEvent.currentScreen(this@SearchDetailImageActivity, "Image " + image.title.trim(), "Image", arrFirebase)

        }
    }

    /**
     * Up navigation goes through back handling, which ends in finish and so plays its slide
     * transition.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }
	
    override fun finish() {
        super.finish()
        // Set after super.finish() so that this slide pair replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
