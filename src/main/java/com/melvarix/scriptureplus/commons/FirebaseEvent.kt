/*
 * Sends analytics events and user properties through a single FirebaseAnalytics instance, which is
 * created from the application's base context when the object is first used. Most methods build a
 * new Bundle, store each string parameter cut to at most MAX_STRING_LENGTH characters, add the
 * environment parameter, and log the bundle under either a custom event name or a built-in
 * FirebaseAnalytics event. adjustSetting and selectContent instead add to the bundle the caller
 * passes in, so the caller's own keys are sent as well. StudyFirebaseSendEvent chains
 * selectContent and currentScreen: it logs the selection first and then sets the screen and the
 * user properties.
 */
package com.melvarix.scriptureplus.commons

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.melvarix.scriptureplus.application.Application

/**
 * As a Kotlin object, this is created once, on first access, and that is when the firebase field
 * below is initialised.
 */
object FirebaseEvent {
    const val CUSTOM_EVENT_SELECT_SECTION = "select_section"
    const val CUSTOM_EVENT_SELECT_VERSE = "select_verse"
    const val CUSTOM_EVENT_SELECT_STUDY_PANEL = "study_panel"
    const val CUSTOM_EVENT_AUTH_FAIL = "auth_fails"
    const val CUSTOM_EVENT_UPDATE_USER = "update_user"
    const val CUSTOM_EVENT_LOGOUT = "logout"
    const val CUSTOM_EVENT_START_PLAN = "start_plan"
    const val CUSTOM_EVENT_PLAN_RATING = "reading_plan_rating"
    const val CUSTOM_EVENT_READING_PLAN_PROGRESS = "reading_plan_progress"
    const val CUSTOM_EVENT_SUGGESTED_LIST_CLICK = "suggested_list_click"
    const val CUSTOM_EVENT_RESULT_LIST_ACTION = "result_list_action"
    const val CUSTOM_EVENT_BUSINESS_ACTION = "business_action"
    const val CUSTOM_EVENT_EXTERNAL_URL = "external_url"
    const val CUSTOM_EVENT_ADJUST_SETTING = "adjust_setting"

    const val PARAM_ITEM_VERSE_NAME = "verse_name"
    const val PARAM_ITEM_SECTION_ID = "section_id"
    const val PARAM_ITEM_SECTION_NAME = "section_name"
    const val PARAM_ITEM_VERSE_ID = "verse_id"
    const val PARAM_ITEM_CHAPER_ID = "chapter_id"
    const val PARAM_ITEM_PLAN_ID = "plan_id"
    const val PARAM_ITEM_PLAN_NAME = "plan_name"
    const val PARAM_ITEM_BOOK_NAME = "book_name"
    const val PARAM_ITEM_VERSION_NAME = "version_name"
    const val PARAM_ITEM_VOLUME_NAME = "volume_name"
    const val PARAM_ITEM_REFERRER = "referrer"
    const val PARAM_ITEM_ORIENTATION = "orientation"
    const val PARAM_ITEM_TOGGLE = "toggle"
    const val PARAM_ITEM_TYPE = "type"
    const val PARAM_ITEM_USER = "user"
    const val PARAM_ITEM_SECTION_DAY = "section_day"
    const val PARAM_ITEM_PLAN_TYPE = "plan_type"
    const val PARAM_ITEM_SCORE = "score"
    const val PARAM_ITEM_PROGRESS= "progress"
    const val PARAM_ITEM_PHRASE= "phrase"
    const val PARAM_ITEM_TERM= "term"
    const val PARAM_ITEM_QUANTITY= "quantity"
    const val PARAM_ITEM_SUB_LIST= "sublist"
    const val PARAM_ITEM_ACTION_ID= "action_id"
    const val PARAM_ITEM_ENVIRONMENT= "environment"
    const val PARAM_ITEM_VOLUME_LDS_ORG= "volume_lds_org"
    const val PARAM_ITEM_SCRIPTURE_LANGUAGE= "scripture_language"
    const val PARAM_ITEM_READING_PLAN_LANGUAGE= "reading_plan_language"
    const val PARAM_ITEM_LANGUAGE= "language"
    const val PARAM_ITEM_URL= "URL"
    const val PARAM_ITEM_DOMAIN= "DOMAIN"
    const val PARAM_ITEM_REFERRER_TYPE = "REFERRER_TYPE"
    const val PARAM_ITEM_REFERRER_ID = "REFERRER_ID"
    const val PARAM_ITEM_REFERRER_NAME = "REFERRER_NAME"
    const val PARAM_ITEM_OBJECT_ID = "object_id"
    const val PARAM_ITEM_OBJECT_NAME = "object_name"
    const val PARAM_ITEM_OBJECT_TYPE = "object_type"
    const val PARAM_ITEM_OBJECT_REFERRER= "object_referrer"
    const val PARAM_ITEM_AUTHOR_ID = "AUTHOR_ID"
    const val PARAM_ITEM_AUTHOR_NAME = "AUTHOR_NAME"
    const val PARAM_ITEM_ITEM_TYPE = "ITEM_TYPE"
    const val PARAM_ITEM_ITEM_REFERRER= "ITEM_REFERRER"
    const val PARAM_ITEM_ITEM_REFERRER_ITEM_ID= "ITEM_REFERRER_ITEM_ID"
    const val PARAM_ITEM_ITEM_REFERRER_ITEM_NAME= "ITEM_REFERRER_ITEM_NAME"

    /**
     * String values are cut with take(), which returns shorter strings unchanged. For example, a
     * 150-character name is sent as its first 100 characters, and a 40-character one is sent
     * whole.
     */
    const val MAX_STRING_LENGTH = 100

    // Longest value the analytics library accepts for a user property.
    private const val MAX_USER_PROPERTY_LENGTH = 36

    /**
     * Values for PARAM_ITEM_ITEM_REFERRER. Of these, only ITEM_REFERRER_STUDY is used inside this
     * object.
     */
    const val ITEM_REFERRER_SEARCH = "search"
    const val ITEM_REFERRER_READING_PLAN = "reading_plan"
    const val ITEM_REFERRER_STUDY = "study"


    /**
     * Runs during object initialisation, so Application.instance must already be available the
     * first time any member of FirebaseEvent is touched.
     */
    val firebase : FirebaseAnalytics = FirebaseAnalytics.getInstance(Application.instance.baseContext);


    /**
     * The caller's bundle is logged as it is, with no truncation of its values. Only the
     * environment key is added, and it replaces any value already stored under that key.
     */
    fun adjustSetting( params : Bundle) {

        params.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_ADJUST_SETTING, params);
    }

    fun selectVerse(verseName: String, verseId: Int, chapterId: Int, bookName: String, versionName: String , volumeName: String, referrer: String) {
        val bundle = Bundle();
        // Each string parameter is cut separately. The Int ids are stored without change.
        bundle.putString(PARAM_ITEM_VERSE_NAME, verseName.take(MAX_STRING_LENGTH) );
        bundle.putInt(PARAM_ITEM_VERSE_ID, verseId );
        bundle.putInt(PARAM_ITEM_CHAPER_ID, chapterId );
        bundle.putString(PARAM_ITEM_BOOK_NAME, bookName.take(MAX_STRING_LENGTH) );
        bundle.putString(PARAM_ITEM_VERSION_NAME, versionName.take(MAX_STRING_LENGTH) );
        bundle.putString(PARAM_ITEM_VOLUME_NAME, volumeName.take(MAX_STRING_LENGTH) );
        bundle.putString(PARAM_ITEM_REFERRER, referrer.take(MAX_STRING_LENGTH));
        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_SELECT_VERSE, bundle);

    }

    fun studyPanel(toggle: String ) {
        val bundle = Bundle();

        // Orientation is read at the moment of the call, so the logged value matches the screen
        // state when the panel is toggled.
        if ( AppRun.isOrientationLandscape() ) {
            bundle.putString(PARAM_ITEM_ORIENTATION, "landscape");
        } else {
            bundle.putString(PARAM_ITEM_ORIENTATION, "portrait");
        }
        bundle.putString(PARAM_ITEM_TOGGLE, toggle.take(MAX_STRING_LENGTH));
        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_SELECT_STUDY_PANEL, bundle);
    }

    fun authFails(type: String, user: String ) {
        val bundle = Bundle();
        bundle.putString(PARAM_ITEM_TYPE, type.take(MAX_STRING_LENGTH));
        bundle.putString(PARAM_ITEM_USER, user.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_AUTH_FAIL, bundle);
    }


    fun updateUser(type: String ) {
        val bundle = Bundle();
        bundle.putString(PARAM_ITEM_TYPE, type.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_UPDATE_USER, bundle);
    }

    fun logout() {
        val bundle = Bundle();

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_LOGOUT, bundle);
    }

    fun selectSection(planId: Int, sectionId: Int, sectionName: String, planName: String, sectionDay: String, planType: String) {

        val bundle = Bundle();
        bundle.putInt(PARAM_ITEM_PLAN_ID, planId );
        bundle.putInt(PARAM_ITEM_SECTION_ID, sectionId );
        bundle.putString(PARAM_ITEM_SECTION_NAME, sectionName.take(MAX_STRING_LENGTH) );
        bundle.putString(PARAM_ITEM_PLAN_NAME, planName.take(MAX_STRING_LENGTH) );
        bundle.putString(PARAM_ITEM_SECTION_DAY, sectionDay.take(MAX_STRING_LENGTH) );
        bundle.putString(PARAM_ITEM_PLAN_TYPE, planType.take(MAX_STRING_LENGTH) );

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_SELECT_SECTION, bundle);
    }

    fun readingPlanStart(planId: Int, planName: String) {

        val bundle = Bundle();
        bundle.putInt(PARAM_ITEM_PLAN_ID, planId );
        bundle.putString(PARAM_ITEM_PLAN_NAME, planName.take(MAX_STRING_LENGTH) );

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_START_PLAN, bundle);
    }

    fun readingPlanRating(planId: Int, planName: String, score: Int) {

        val bundle = Bundle();
        bundle.putInt(PARAM_ITEM_PLAN_ID, planId );
        bundle.putString(PARAM_ITEM_PLAN_NAME, planName.take(MAX_STRING_LENGTH) );
        bundle.putInt(PARAM_ITEM_SCORE, score );

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_PLAN_RATING, bundle);
    }


    fun readingPlanProgress(planId: Int, planName: String, progress: Float, planType: String) {
        val bundle = Bundle();
        bundle.putInt(PARAM_ITEM_PLAN_ID, planId );
        bundle.putString(PARAM_ITEM_PLAN_NAME, planName.take(MAX_STRING_LENGTH) );
        bundle.putFloat(PARAM_ITEM_PROGRESS, progress );
        bundle.putString(PARAM_ITEM_PLAN_TYPE, planType.take(MAX_STRING_LENGTH) );

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_READING_PLAN_PROGRESS, bundle);
    }

    fun suggestedListClick(phrase: String, term: String, quantity: Int?, type: String) {

        val bundle = Bundle();
        bundle.putString(PARAM_ITEM_PHRASE, phrase.take(MAX_STRING_LENGTH));
        bundle.putString(PARAM_ITEM_TERM, term.take(MAX_STRING_LENGTH));
        // A null quantity leaves the key out of the bundle instead of sending a placeholder value.
        if (quantity != null)
            bundle.putInt(PARAM_ITEM_QUANTITY, quantity);
        bundle.putString(PARAM_ITEM_TYPE, type.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_SUGGESTED_LIST_CLICK, bundle);
    }

    fun resultListAction(actionId: String, subList: String) {

        val bundle = Bundle();
        bundle.putString(PARAM_ITEM_ACTION_ID, actionId.take(MAX_STRING_LENGTH));
        bundle.putString(PARAM_ITEM_SUB_LIST, subList.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_RESULT_LIST_ACTION, bundle);
    }

    fun businessAction(actionId: String) {

        val bundle = Bundle();
        bundle.putString(PARAM_ITEM_ACTION_ID, actionId.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_BUSINESS_ACTION, bundle);
    }

    fun externalUrl(uri: Uri, referrer_type: String, referrer_id: String, referrer_name: String) {

        val bundle = Bundle();
        // The URL is split into chunks of MAX_STRING_LENGTH; at most five are sent as URL1..URL5
        val chunks = uri.toString().split("(?<=\\G.{$MAX_STRING_LENGTH})".toRegex())
        // Worked example: a 250-character URL splits into chunks of 100, 100 and 50 characters,
        // sent as URL1, URL2 and URL3. A 620-character URL gives seven chunks, and only the first
        // 500 characters reach the event.
        val n = chunks.size

        for (i in 0.until(n))
        {
            // Key names are built by appending the 1-based index to PARAM_ITEM_URL, which gives
            // "URL1" through "URL5".
            if (i <= 4)
                // Each chunk is already at most MAX_STRING_LENGTH long, so this take() leaves it
                // unchanged.
                bundle.putString(PARAM_ITEM_URL+(i + 1), chunks[i].take(MAX_STRING_LENGTH));
        }

        // A URI with no host gives null here, and putString then stores a null value under DOMAIN.
        bundle.putString(PARAM_ITEM_DOMAIN, uri.host?.take(MAX_STRING_LENGTH));
        bundle.putString(PARAM_ITEM_REFERRER_TYPE, referrer_type.take(MAX_STRING_LENGTH));
        bundle.putString(PARAM_ITEM_REFERRER_ID, referrer_id.take(MAX_STRING_LENGTH));
        bundle.putString(PARAM_ITEM_REFERRER_NAME, referrer_name.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(CUSTOM_EVENT_EXTERNAL_URL, bundle);
    }

    /* ******  Firebase built-in events   */

    fun selectContent(params: Bundle,id: Int,  name: String, type: String) {
        // Adds to the caller's bundle, so any keys set before this call, such as the item
        // referrer, are logged with the built-in select_content event.
        params.putInt(FirebaseAnalytics.Param.ITEM_ID, id );
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name.take(MAX_STRING_LENGTH) );
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type.take(MAX_STRING_LENGTH) );

        params.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    fun selectItem(items: Array<out Bundle?>, id: String, name: String) {
        val bundle = Bundle();
        // The item bundles in the array are passed on without truncation, and so is the list id.
        // Only the list name is cut.
        bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);
        bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, name.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle);
    }

    fun login(method: String) {
        val bundle = Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    fun signUp(method: String) {
        val bundle = Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    fun search(term: String) {
        val bundle = Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, term.take(MAX_STRING_LENGTH));

        bundle.putString(PARAM_ITEM_ENVIRONMENT, "PROD" );

        firebase.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    /**
     * These values are passed to setUserProperty as given, without the MAX_USER_PROPERTY_LENGTH
     * cut that currentScreen applies.
     */
    fun setUserProperties(volume: String, book: String, version: String, languageRP: String, languageSP: String, volumeLDS: String) {

        firebase.setUserProperty(PARAM_ITEM_VOLUME_NAME, volume);
        firebase.setUserProperty(PARAM_ITEM_BOOK_NAME, book);
        firebase.setUserProperty(PARAM_ITEM_VERSION_NAME, version);
        firebase.setUserProperty(PARAM_ITEM_READING_PLAN_LANGUAGE, languageRP);
        firebase.setUserProperty(PARAM_ITEM_SCRIPTURE_LANGUAGE, languageSP);
        firebase.setUserProperty(PARAM_ITEM_VOLUME_LDS_ORG, volumeLDS);
    }

    fun currentScreen(activity: Activity, screenName: String, className: String, properties: Bundle?) {

        firebase.setCurrentScreen(activity, screenName, className);

        if (properties != null) {
            // Every key in the bundle becomes a user property. Each value is turned into text with
            // toString(): an Int id becomes its decimal digits, a null value becomes the text
            // "null", and the result is cut to 36 characters.
            for (key in properties.keySet()) {
                firebase.setUserProperty(key, properties.get(key).toString().take(MAX_USER_PROPERTY_LENGTH));
            }
        }
    }

    /**
     * The default argument creates a new Bundle on each call. A bundle passed in by the caller is
     * changed in place by the put calls below and by selectContent.
     */
    fun StudyFirebaseSendEvent(activity: Activity, id: Int, title: String, type: String, screenName: String, className: String, bundle: Bundle = Bundle()) {


        // Set before selectContent so that the referrer is part of the logged select_content event
        // and not added afterwards.
        bundle.putString(FirebaseEvent.PARAM_ITEM_ITEM_REFERRER, FirebaseEvent.ITEM_REFERRER_STUDY)
        FirebaseEvent.selectContent(bundle, id, title, type)

        val propertyBundle = Bundle()
        // The same id, type and referrer go into a second bundle, so they are stored as user
        // properties as well as logged as event parameters.
        propertyBundle.putInt(FirebaseEvent.PARAM_ITEM_OBJECT_ID, id)
        // The title goes into the property bundle untruncated and is only cut to MAX_USER_PROPERTY_LENGTH
        // inside currentScreen.
        propertyBundle.putString(FirebaseEvent.PARAM_ITEM_OBJECT_NAME, title)
        propertyBundle.putString(FirebaseEvent.PARAM_ITEM_OBJECT_TYPE, type)
        propertyBundle.putString(FirebaseEvent.PARAM_ITEM_OBJECT_REFERRER, FirebaseEvent.ITEM_REFERRER_STUDY)


        // Runs after the event is logged, so the screen name and properties set here are applied
        // after the select_content event.
        FirebaseEvent.currentScreen(activity, screenName, className, propertyBundle)
    }
}
