/*
 * Holds app-wide options in one object: the supported language codes, the active language
 * (resolved once and persisted through AppRun preferences) and the name of the current main
 * screen.
 */
package com.melvarix.scriptureplus.service

import com.melvarix.scriptureplus.commons.AppRun

import io.realm.Realm

import java.util.Locale


object OptionsService {
    var currentMain = "MainActivity"
    var languages: ArrayList<String> = arrayListOf("en", "es")
    private val realmInstance: Realm by lazy { Realm.getDefaultInstance() }
    // Stored preference first, then the device language if supported, otherwise English
    var language: String =
            if (AppRun.getPreferenceString("language")!=null)
                AppRun.getPreferenceString("language").toString()
            else
                if (languages.contains(Locale.getDefault().language))
                    /**
                     * For example, a device locale of "fr" is not in languages and yields "en",
                     * while "es" is kept as is.
                     */
                    Locale.getDefault().language
                else
                    "en"

    /**
     * The property language already produces a JVM getter named getLanguage, so this function
     * needs another JVM name to avoid a signature clash; setCurrentMain does the same with
     * currentMain's setter.
     */
    @JvmName("languageValue")
    fun getLanguage(): String = language

    @JvmName("currentMainValue")
    fun setCurrentMain(value: String) { currentMain = value }

//-----Reading

// readingVerseNumber

    fun getReadingVerse() {}

    fun setReadingVerse(){}

// readingChapter

    fun getReadingChapterNumber() {}

    fun setReadingChapterNumber(){}

// readingSubBook

    fun getReadingSubBookId(){}

    fun setReadingSubBook(){}

//------ Language

    val selectedLanguageName: String?
        get() = language

    /**
     * Saving the preference lets the next start take language from storage instead of the device
     * locale.
     */
    fun setSelectedLanguage(lang: String) {
        AppRun.setPreferenceString("language", lang)
        language = lang
    }


}
