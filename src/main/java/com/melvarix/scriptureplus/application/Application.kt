package com.melvarix.scriptureplus.application

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.alarms.ReminderManager
import com.melvarix.scriptureplus.commons.DbMigration

import io.realm.Realm
import io.realm.RealmConfiguration

class Application : android.app.Application() {

    companion object {
        /**
         * Set first thing in onCreate, so every class may use the application as its Context.
         */
        @get:JvmName("instanceValue")
        lateinit var instance: Application
            private set

        fun getInstance(): Application = instance

        /**
         * DbMigration moves a store forward one block at a time, from version 4 up to the block for
         * 14, which leaves the store at 15.
         */
        private const val SCHEMA_VERSION = 15L
    }

    override fun onCreate() {
        instance = this
        // Lookups by name (AppRun.resolveResourceCustom) read the application's theme: the manifest's
        // until a theme preference replaces it (DisplayTheme).
        setTheme(R.style.AppThemeLight)
        super.onCreate()

        Realm.init(this)
        val config = RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)
                .migration(DbMigration())
                .build()
        Realm.setDefaultConfiguration(config)

        // Alarms do not outlive the process, so the stored reminders are registered again at start.
        ReminderManager().loadReminders(this)
    }
}
