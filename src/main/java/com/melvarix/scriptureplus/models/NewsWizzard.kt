/*
 * Realm-stored record holding an id, title, description, image URL and YouTube URL.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmObject

open class NewsWizzard: RealmObject() {
    var id = 0
    var title = ""
    var description = ""
    var image_url = ""
    var video_youtube_url = ""
}
