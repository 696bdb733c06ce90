package com.melvarix.scriptureplus.models.basic

open class ListData(var label: String, var selected: Boolean) {

    var qt: Int = 0
    var type: String
    var id: String
    var url: String
    var urlAlternative: String
    var model: Any? = null

    /**
     * The constructor sets only label and selected; these start empty.
     */
    init {
        this.type = ""
        this.id = ""
        this.url = ""
        this.urlAlternative = ""
    }
}
