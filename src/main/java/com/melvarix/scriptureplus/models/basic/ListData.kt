/*
 * Holds one selectable list entry: a label and selected flag from the constructor, string
 * identifiers and links that start empty, a count, and an untyped model payload.
 */
package com.melvarix.scriptureplus.models.basic

open class ListData(var label: String, var selected: Boolean) {

    var qt: Int = 0
    var type: String
    var id: String
    var url: String
    var urlAlternative: String
    var model: Any? = null

    init {
        this.type = ""
        this.id = ""
        this.url = ""
        this.urlAlternative = ""
    }

    // Accessor forms used by callers beside the properties.
    @JvmName("labelValue") fun getLabel(): String = label
    @JvmName("selectedValue") fun setSelected(value: Boolean) { selected = value }
    @JvmName("urlValue") fun setUrl(value: String) { url = value }
    @JvmName("urlAlternativeValue") fun getUrlAlternative(): String = urlAlternative
    /**
     * Shares its JVM name with the getter; the JVM tells the two apart by their differing
     * parameter lists.
     */
    @JvmName("urlAlternativeValue") fun setUrlAlternative(value: String) { urlAlternative = value }
    @JvmName("modelValue") fun getModel(): Any? = model
    @JvmName("modelValue") fun setModel(value: Any?) { model = value }
}
