/*
 * Applies a light or dark style to a Context according to the integer theme preference. One method
 * uses the action-bar variants and returns its choice; the other uses the plain variants. Value 1
 * selects dark, while 0, any other value, or an exception while reading the preference selects
 * light.
 */
package com.melvarix.scriptureplus.application

import android.content.Context

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.commons.AppRun

class DisplayTheme(var ctx: Context) {

  /**
   * Returns the chosen style resource so the caller can reuse it. If the preference is null, no
   * theme is set, yet the light action-bar style id is still returned.
   */
  fun setThemeWithActionBar(): Int {
    var style: Int = R.style.AppThemeLight_WithActionBar
    try {
      val theme = AppRun.getPreferenceInt("theme")
      if (theme != null) {
        when (theme) {
          0 -> {
            style = R.style.AppThemeLight_WithActionBar
            ctx.setTheme(style)
          }
          1 -> {
            style = R.style.AppThemeDark_WithActionBar
            ctx.setTheme(style)
          }
          else -> {
            ctx.setTheme(style)
          }
        }
      }
    } catch (e: Exception) {
      ctx.setTheme(style)
    }

    return style
  }

  /**
   * Uses the same mapping as above but with the plain styles and no return value. A null
   * preference also leaves the theme unchanged.
   */
  fun setTheme() {
    try {
      val theme = AppRun.getPreferenceInt("theme")
      if (theme != null) {
        when (theme) {
          0 -> ctx.setTheme(R.style.AppThemeLight)
          1 -> ctx.setTheme(R.style.AppThemeDark)
          else -> ctx.setTheme(R.style.AppThemeLight)
        }
      }
    } catch (e: Exception) {
      ctx.setTheme(R.style.AppThemeLight)
    }

  }

}
