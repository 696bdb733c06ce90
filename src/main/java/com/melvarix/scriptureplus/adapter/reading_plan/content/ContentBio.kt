/*
 * Fills an already inflated view with a biography-style reading plan item. All the work runs once
 * in the constructor: it parses the item's JSON detail, scales the title and dates subtitle with
 * AppRun's font-size and line-spacing helpers, and loads the description HTML into a WebView. The
 * view must already contain the title, datesSubTitle and description ids.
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

class ContentBio(val context: Context, val view: ViewGroup, val item: SectionContents) {

    init {
        val jsonDetail = JSONObject(item.json_detail_object)
        val title = view.findViewById<TextView>(R.id.title)
        val subTitle = view.findViewById<TextView>(R.id.datesSubTitle)
        val description = view.findViewById<WebView>(R.id.description)

        description.setBackgroundColor(Color.TRANSPARENT);

        ///// INTERLINEADO & FONT SIZE
        title.setLineSpacing(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                AppRun.calculateInterlineSize(8f), Application.getInstance().resources.displayMetrics), 1f)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(22f))

        subTitle.setLineSpacing(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                AppRun.calculateInterlineSize(8f), Application.getInstance().resources.displayMetrics), 1f)
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))

        if (!jsonDetail.isNull("title")) {
            title.setText( jsonDetail.getString("title") )
        }


        // Both ends start as a question mark, and each known date replaces only its own side. For
        // example, birthdate 1805 with no deathdate gives "1805 - ?", and deathdate 1844 alone
        // gives "? - 1844".
        var sTxt = "? - ?"
        if (!jsonDetail.isNull("birthdate")) {
            sTxt = sTxt.replace("? -", jsonDetail.getString("birthdate") + " -")
        }
        if (!jsonDetail.isNull("deathdate")) {
            sTxt = sTxt.replace("- ?", "- " + jsonDetail.getString("deathdate"))
        }
        subTitle.setText(sTxt)

        if (!jsonDetail.isNull("description")) {
            // The cast assumes the context passed in is an AppCompatActivity, so any other Context
            // throws ClassCastException here.
            var htmlToLoad = HtmlPrepare.readingPlanContent(
                jsonDetail.getString("description"), context as AppCompatActivity
            )
            // The android_res base URL lets the prepared HTML refer to packaged app resources by
            // relative path.
            description.loadDataWithBaseURL(
                "file:///android_res/",
                htmlToLoad,
                "text/html",
                "utf-8",
                null
            )
        }

    }
}
