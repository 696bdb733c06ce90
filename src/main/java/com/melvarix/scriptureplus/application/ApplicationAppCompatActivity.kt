package com.melvarix.scriptureplus.application

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.service.AppStatusService
import com.melvarix.scriptureplus.service.BooksService
import com.melvarix.scriptureplus.service.BuildService
import com.melvarix.scriptureplus.service.OptionsService
import com.melvarix.scriptureplus.service.UsersService

/**
 * Base of the screens without an action bar: the theme and display language come from the
 * preferences, and the splash screens run the start-up checks through checkInitialization.
 */
open class ApplicationAppCompatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both must be in place before the views are inflated. The application takes the theme too,
        // so lookups by name (AppRun.resolveResourceCustom) follow it.
        DisplayTheme(this).setTheme()
        DisplayTheme(Application.instance).setTheme()
        DisplayLanguage(this).setLocale()
        super.onCreate(savedInstanceState)

        // Until someone logs in, requests go with the token of an anonymous user, made once.
        if (AppRun.getPreferenceString("token").isNullOrEmpty()) {
            UsersService.autoCreateUser(OnCreateNoOp1, OnCreateNoOp2)
        }
    }

    /**
     * First sync of the volumes (only while it was never completed), then the build check, then the
     * selected version's verses, and on to target. A build that changed on the server wipes the
     * local content and restarts this screen, so the sync runs again.
     */
    fun checkInitialization(target: Class<*>) {
        if (!AppStatusService.appStatus.synchronization_done) {
            BooksService.syncBooksWithServer(CheckInitializationNoOp2, { checkBuild(target) }, ShowSyncError(this))
        } else {
            checkBuild(target)
        }
    }

    private fun checkBuild(target: Class<*>) {
        BuildService.updated(RestartActivity(this)) {
            val version = AppStatusService.getSelectedVersion(AppStatusService.selectedBook!!, OptionsService.language)
            if (version == null) {
                ShowSyncError(this)()
            } else if (version.verses_loaded && AppStatusService.appStatus.synchronization_done) {
                ReloadWithTransition(this, target)()
            } else {
                // A logged-in user signs in again first, so the download goes with a fresh token.
                BooksService.loadVerses(version, UsersService.isLoggedIn(), ReloadDelayed(this, target), ShowSyncError(this))
            }
        }
    }
}
