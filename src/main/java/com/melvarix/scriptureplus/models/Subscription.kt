/*
 * Realm-stored record of a subscribed flag, an integer type and a language.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmObject

open class Subscription: RealmObject() {
    var subscribed  = false
    var type  = 0
    var language  = ""
}
