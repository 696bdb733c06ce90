/*
 * Realm-stored record pairing a text and its language with an integer quantity.
 */
package com.melvarix.scriptureplus.models

import io.realm.RealmObject

open class Ngram: RealmObject() {
    var text = ""
    var lang = ""
    var quantity = 0
}
