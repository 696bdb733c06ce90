/*
 * Applies the language chosen in the saved displayLanguage preference to an activity. The stored
 * integer is an index into OptionsService.languages. That entry becomes both the JVM default
 * Locale and the locale in the activity's resource configuration, so strings loaded afterwards
 * resolve in that language.
 */
package com.melvarix.scriptureplus.application

import androidx.appcompat.app.AppCompatActivity

import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.service.OptionsService

import java.util.Locale

class DisplayLanguage(var activity: AppCompatActivity) {

  fun setLocale() {
    val displayLanguage = AppRun.getPreferenceInt("displayLanguage")
    // A missing preference or an out-of-range index, such as -1 or languages.size, leaves the
    // current locale untouched.
    if (displayLanguage != null && displayLanguage >= 0 && displayLanguage < OptionsService.languages.size) {
      val indexDisplayLanguage = displayLanguage
      val lang: String = OptionsService.languages[indexDisplayLanguage] as String
      val locale = Locale(lang)
      Locale.setDefault(locale)
      val config = activity.resources.configuration
      config.setLocale(locale)
      activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }

  }

}
