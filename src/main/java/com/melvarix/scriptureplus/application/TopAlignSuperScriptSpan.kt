/*
 * Shrinks text by dividing its size by fontScale, then raises it so its ascent lines up with the
 * ascent of the unscaled text. A nonzero shiftPercentage reduces that lift proportionally. Drawing
 * and measuring apply the same adjustment, so layout width and rendering agree. The superclass's
 * default superscript shift is not applied.
 */
package com.melvarix.scriptureplus.application

import android.text.TextPaint
import android.text.style.SuperscriptSpan

class TopAlignSuperScriptSpan : SuperscriptSpan {
  protected var shiftPercentage = 0f
  protected var fontScale = 1.2f

  constructor() : super()
  /**
   * Only values strictly between 0 and 1 are kept; anything else leaves shiftPercentage at 0,
   * which means full top alignment.
   */
  constructor(shiftPercentage: Float) : super(){
    if(shiftPercentage > 0 && shiftPercentage < 1){
      this.shiftPercentage = shiftPercentage
    }
  }

  override fun updateDrawState(tp: TextPaint) {
    // The ascent is read before the text size shrinks, because the comparison needs the full-size
    // value.
    val initAscent = tp.ascent()
    tp.textSize = tp.textSize / fontScale
    val fontMetrics = tp.fontMetrics
    val baseAscent = fontMetrics.ascent
    // Worked example: an initial ascent of -20 px with fontScale 1.2 gives a scaled ascent of
    // about -16.67, so shift = (1 - p)(-20 + 16.67). With p = 0 that is -3.33, truncated to -3,
    // which moves the glyphs up 3 px. With p = 0.5 it is -1.67, truncated to -1.
    val shiftAmount = initAscent - (shiftPercentage * initAscent) - (baseAscent - (shiftPercentage * baseAscent))
    tp.baselineShift += shiftAmount.toInt()
  }

  override fun updateMeasureState(tp: TextPaint) {
    updateDrawState(tp)
  }
}
