/*
 * A TypefaceSpan that applies a given Typeface object when drawing and measuring. It fakes any
 * bold or italic that the old typeface had but the new one lacks.
 */
package com.melvarix.scriptureplus.commons

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(family:String, private val newType: Typeface): TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }

    private fun applyCustomTypeFace(paint: Paint, tf: Typeface){
        val oldStyle: Int
        val old = paint.typeface
        oldStyle = old?.style ?: 0

        // For example, an old BOLD_ITALIC with a new ITALIC gives fake = BOLD, so only fake bold
        // is set. A -0.25 skew stands in for italic.
        val fake = oldStyle and tf.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = tf
    }
}
