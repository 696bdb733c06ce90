/*
 * Binds a reading-plan snippet into its view. The title TextView gets the item's title with scaled
 * size and spacing, and the "description" HTML from the detail JSON is prepared by HtmlPrepare and
 * shown in a WebView. The large image is loaded with Glide at screen width, and tapping it opens
 * the "xl" version in a popup. All binding runs in the constructor.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.content

import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.modal.PhotoFullWindow
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

import org.json.JSONObject

class ContentSnippets(
    val context: Context,
    val view: ViewGroup,
    val item: SectionContents
) {

    init {
        val detail_object = JSONObject(item.json_detail_object)

        val title = view.findViewById<TextView>(R.id.title)
        val description = view.findViewById<WebView>(R.id.description)
        val image = view.findViewById<ImageView>(R.id.image)
        // Transparent, so the layout's background shows behind the HTML.
        description.setBackgroundColor(Color.TRANSPARENT)

        title.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8F), Application.instance.resources.displayMetrics), 1F)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(22F))

        // Set item
        title.text = item.getTitle()

        // Set description
        if (!detail_object.isNull("description")) {
            val html_data = detail_object.getString("description")
            description.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.readingPlanContent(html_data, context as AppCompatActivity), "text/html", "utf-8", null)
        }

        // Get Device resolution X for Glide
        val metrics = android.util.DisplayMetrics()
        val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)

        // Set image url
        var image_url = item.getURLOfImage("l")

        // Load image
        try {
            // Set image to image view
            if (image_url.equals("")) {
                // As with references, an empty URL hides the image and skips Glide.
                image.isVisible = false
            } else {
                image.isVisible = true
                Glide.with(Application.instance.baseContext)
                    .load(image_url)
                    .centerInside()
                    .placeholder(R.drawable.image_loading)
                    .apply(RequestOptions().override(metrics.widthPixels, 0))
                    .into(image)
            }
        } catch (e : Exception) {
            // Only logged, so the title and description bound above stay in place.
            e.printStackTrace()
        }

        // Set OnClickListener for popup big image
        image.setOnClickListener {
            PhotoFullWindow(context, R.layout.template_popup_photo_full, view, item.getURLOfImage("xl"))
        }
    }
}
