package com.melvarix.scriptureplus.application;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvarix.scriptureplus.R;

/**
 * Base of the screens with an action bar: the *_WithActionBar theme and the display language from
 * the preferences, an up arrow, and a title of their own (layout app_bar_custom) that each screen
 * sets through actionBarTitle. shareTitle and shareMessage hold what the screen's share item sends.
 *
 * Written in Java so that its fields read both as Kotlin properties and through their getters and
 * setters, as the screens use them.
 */
public class ApplicationAppCompatActivityWithActionBar extends AppCompatActivity {

    public TextView actionBarTitle;
    public String shareTitle = "";
    public String shareMessage = "";

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new DisplayTheme(this).setThemeWithActionBar();
        new DisplayTheme(Application.Companion.getInstance()).setTheme();
        new DisplayLanguage(this).setLocale();
        super.onCreate(savedInstanceState);

        View titleView = getLayoutInflater().inflate(R.layout.app_bar_custom, null);
        actionBarTitle = titleView.findViewById(R.id.action_bar_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(titleView);
        }
    }

    /**
     * The up arrow leaves the screen. Screens that already finished themselves are not finished
     * twice.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!isFinishing()) finish();
        return true;
    }

    public TextView getActionBarTitle() {
        return actionBarTitle;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    public void setFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }
}
