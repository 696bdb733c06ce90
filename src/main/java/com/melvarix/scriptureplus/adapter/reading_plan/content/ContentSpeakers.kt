/*
 * Binds a reading-plan speaker item into its view. The detail JSON's "name" becomes the title with
 * scaled size and spacing, and its "info" HTML is prepared by HtmlPrepare and loaded into a
 * transparent WebView. No image is handled here.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.content

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

import org.json.JSONObject

class ContentSpeakers(
    val context: Context,
    val view: ViewGroup,
    val item: SectionContents
) {

    init {
        val detail_object = JSONObject(item.json_detail_object)

        val title = view.findViewById<TextView>(R.id.title)
        val description = view.findViewById<WebView>(R.id.description)
        description.setBackgroundColor(Color.TRANSPARENT)

        // Set item
        title.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8F), Application.instance.resources.displayMetrics), 1F)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(22F))
        // A missing or null "name" leaves the title's existing text in place.
        if (!detail_object.isNull("name")) {
            title.text = detail_object.getString("name")
        }

        // Set description
        if (!detail_object.isNull("info")) {
            val html_data = detail_object.getString("info")
            description.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.readingPlanContent(html_data, context as AppCompatActivity), "text/html", "utf-8", null)
        }
    }
}
