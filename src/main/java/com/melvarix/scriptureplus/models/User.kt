/*
 * Realm-stored user profile with name, last name, username and email.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmObject

open class User: RealmObject() {
    var name = ""
    var last_name = ""
    var username = ""
    var email = ""
}
