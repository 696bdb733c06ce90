/*
 * Realm-stored record holding a code string with its title and description.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmObject

open class Snippet: RealmObject() {
    var code = ""
    var title = ""
    var description = ""
}
