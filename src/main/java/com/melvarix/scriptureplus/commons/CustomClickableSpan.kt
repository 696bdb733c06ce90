/*
 * A clickable verse span, drawn in the theme's text colour without underline, that runs its
 * callback when tapped and shows a thin coloured bar beside the verse. searchPosition finds the
 * span's on-screen rectangle and stores its line top in topInText, which drawVerseMarker later
 * uses as the bar's top margin. The bar's height comes from the "top" and "bottom" entries the
 * caller puts in positions. AppRun.verseMarker holds the bar shown last, so the next tap can clear
 * it.
 */
package com.melvarix.scriptureplus.commons

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.melvarix.scriptureplus.MainActivity
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.Chapter
import com.melvarix.scriptureplus.models.Verse

class CustomClickableSpan constructor(val verseId: Int, val verse:Verse, val chapter: Chapter, val onClickCallBack: (() -> Unit)): ClickableSpan() {
    /**
     * The layout-relative top of the span's line; it stays 0 until searchPosition runs.
     */
    private var topInText = 0
    var imageViewR:ImageView? = null

    override// Update state of click (text color, underline)
    fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = AppRun.resolveResourceCustom("ColorTextFont")
        ds.isUnderlineText = false
    }

    /**
     * drawVerseMarker draws only when both "top" and "bottom" are present and bottom exceeds top.
     * For example, top 120 and bottom 300 give a bar 180 px tall.
     */
    var positions = HashMap<String, Int>()
    /**
     * Builds the span's screen rectangle from its start and end offsets, using the bounds of the
     * start line. For example, a TextView at screen y 200 with scrollY 0, top padding 10 and line
     * top 40 gives rect.top 250. On any exception, the rectangle is returned as far as it was
     * filled.
     */
    @SuppressLint("UseSparseArrays")
    fun searchPosition(parentTextView:TextView): Rect {
        val rect = Rect()
        topInText = 0
        try {
            val spanned = parentTextView.text as SpannableString
            val layout = parentTextView.layout
            val rangeOfClickableText = spanned.getSpanStart(this)
            val beginRange = spanned.getSpanEnd(this)

            val beginXCoordinate = layout.getPrimaryHorizontal(rangeOfClickableText)
            val endXCoordinate = layout.getPrimaryHorizontal(beginRange)
            val beginLine = layout.getLineForOffset(rangeOfClickableText)
            layout.getLineBounds(beginLine, rect)
            topInText = rect.top

            val location = intArrayOf(0,0) //Location of the TextView on screen
            parentTextView.getLocationOnScreen(location)
            val cursorY = (location[1] - parentTextView.scrollY + parentTextView.compoundPaddingTop)
            rect.top = rect.top + cursorY
            rect.bottom = rect.bottom + cursorY
            rect.left =
                rect.left + (location[0] + beginXCoordinate + parentTextView.compoundPaddingLeft - parentTextView.scrollX).toInt()
            rect.right = rect.left + (endXCoordinate - beginXCoordinate).toInt()
        }
        catch (ex:Exception)
        {
            ex.printStackTrace()
        }
        return rect
    }

    override fun onClick(widget: View) {
        // The callback runs, and then the marker is drawn, inside the block handed to
        // MainActivity.clearMarker.
        MainActivity.clearMarker {
            onClickCallBack.invoke()
            drawVerseMarker()
        }
    }

    fun drawVerseMarker()
    {
        // When a bar was shown before, the last bar's bitmap is blanked and this span's view is
        // hidden with its top margin reset.
        if(AppRun.verseMarker != null)
        {
            AppRun.verseMarker?.setImageBitmap(null)
            var paramsImg = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            paramsImg.setMargins(AppRun.pxFromDp(12), 0, 0, 0)
            imageViewR?.layoutParams = paramsImg
            imageViewR?.visibility = View.GONE
        }
        val scrollingEnabled = AppRun.getPreferenceBoolean("enable_scrolling_verse_bar", true)!!
        // With the preference off (it defaults to on), the old bar stays cleared and no new one is
        // drawn.
        if(!scrollingEnabled) return
        var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(AppRun.pxFromDp(12),topInText,0, 0)
        imageViewR?.layoutParams = params
        if(positions.containsKey("bottom") && positions.containsKey("top")) {
            val heightMeasur = positions["bottom"]!! - positions["top"]!!
            if (heightMeasur > 0) {
                val px8 = AppRun.pxFromDp(8)
                // The bar is 8 dp wide, as tall as the verse and filled with the primary colour.
                val bmp = Bitmap.createBitmap(px8, heightMeasur, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                val color = Application.instance.resources.getColor(R.color.color_light_primary)
                canvas.drawColor(color)
                val paint = Paint()
                paint.setColor(Application.instance.resources.getColor(R.color.color_light_primary))
                paint.setStyle(Paint.Style.STROKE)
                paint.setStrokeWidth(8F)
                paint.isAntiAlias = true
                canvas.drawLine(0F, 0F, 0F, 0F, paint)
                imageViewR?.setImageBitmap(bmp)
                val root = imageViewR?.parent as ViewGroup
                val set = TransitionSet()
                val transition = (Fade()) as Transition
                transition.duration = 250
                set.addTransition(transition)
                // The 250 ms fade applies only to views with id verse_marker under the bar's
                // parent.
                set.addTarget(R.id.verse_marker)
                TransitionManager.beginDelayedTransition(root, set)
                imageViewR?.visibility = View.VISIBLE
                // The bar is remembered so the next drawVerseMarker call clears it.
                AppRun.verseMarker = imageViewR
            }
        }
    }
}
