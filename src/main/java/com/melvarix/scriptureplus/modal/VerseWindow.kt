/*
 * Builds and shows a full-screen popup, from the layout passed in, that renders a run of verses as
 * one styled paragraph, all inside the constructor. Each verse may add a heading, then a coloured,
 * smaller verse number, then its cleaned text, all appended to one SpannableStringBuilder that
 * becomes the text of the verse view. The reference button dismisses the popup and then runs the
 * callback, while the close button only dismisses it.
 */
package com.melvarix.scriptureplus.modal

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomTypefaceSpan
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.models.Verse

class VerseWindow(ctx: Context, layout: Int, view: View, verse_number:Int, reference:String, verses:ArrayList<Verse>, callback:()->Unit) {
    init{

        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(layout, null)
        // create the popup window
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        val mPopupWindow = PopupWindow(contentView, width, height)
        val multiVerse = SpannableStringBuilder()
        // Verses are numbered consecutively from verse_number: with verse_number 5 and three
        // verses, the labels are 5, 6 and 7.
        for(i in 0 until verses.count()) {
            val verse = verses[i]
            if(verse.heading_heading.isNotEmpty()){
                val headingTitle = AppRun.clearText(verse.heading_heading).replace("¶", "").replace("§", "")
                multiVerse.append(headingTitle)
                // Each span runs from the current length minus the piece's length to the current
                // length, so it covers only the text just appended. If the font lookup throws,
                // including the !! on a null typeface, the heading stays plain and the blank lines
                // after it are not appended.
                try {
                    val typeFaceSemiBold = ResourcesCompat.getFont(Application.getInstance().baseContext, R.font.sf_ui_text_semibold)
                    multiVerse.setSpan(CustomTypefaceSpan("", typeFaceSemiBold!!), AppRun.checkZero(multiVerse.length - headingTitle.length), AppRun.checkZero(multiVerse.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    multiVerse.setSpan(RelativeSizeSpan(1.1f), AppRun.checkZero(multiVerse.length - headingTitle.length), AppRun.checkZero(multiVerse.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    multiVerse.append("\n\n")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val verseNumber = (verse_number + i).toString()
            multiVerse.append(verseNumber)
            multiVerse.setSpan(ForegroundColorSpan(ContextCompat.getColor(
                Application.getInstance().baseContext,
                R.color.colorSelectedString)), AppRun.checkZero(multiVerse.length - verseNumber.length), AppRun.checkZero(multiVerse.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            multiVerse.setSpan(RelativeSizeSpan(0.8f), AppRun.checkZero(multiVerse.length - verseNumber.length), AppRun.checkZero(multiVerse.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The leading space separates the number from the text and the trailing space
            // separates this verse from the next label, so all verses flow in one paragraph.
            multiVerse.append(" ${AppRun.clearText(verse.text)}".replace("¶", "").replace("§", "")+" ")
        }
        // Font size and line spacing are AppRun-scaled from 16 sp and 8 dp; the spacing is
        // converted to pixels with the display metrics.
        contentView.findViewById<TextView>(R.id.verse).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f))
        contentView.findViewById<TextView>(R.id.verse).setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.getInstance().resources.displayMetrics), 1f)
        contentView.findViewById<TextView>(R.id.verse).text = multiVerse
        contentView.findViewById<TextView>(R.id.reference).text = AppRun.getTitleBtnVolume(reference)
        // An empty reference hides the button row, so the callback cannot be reached; only a
        // non-empty reference is logged as a show_reference event.
        if(reference == "")
            contentView.findViewById<LinearLayout>(R.id.lyBtnRef).visibility = View.GONE
        else
            FirebaseEvent.selectContent(Bundle(), 0, reference, "show_reference")
        // The popup is dismissed before the callback runs.
        contentView.findViewById<TextView>(R.id.reference).setOnClickListener {
            mPopupWindow.dismiss()
            callback()
        }
        contentView.findViewById<TextView>(R.id.close).setOnClickListener {
            mPopupWindow.dismiss()
        }
        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        try {
            // Any exception from showing is swallowed, and the popup is simply not shown.
            mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
        }catch (_:Exception){}
    }
}
