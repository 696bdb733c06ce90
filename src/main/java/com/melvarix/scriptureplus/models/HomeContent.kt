/*
 * Realm model keeping a language code, timestamp, username and a raw data string.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmObject

open class HomeContent : RealmObject() {
    var lang: String = "en"
    var timestamp: Int = 0
    var username: String = ""
    var data: String = ""
}
