/*
 * Holds one named, typed group of search results with counts.
 */
package com.melvarix.scriptureplus.models.search

class SearchResultGroup {
    var no_more_result: Boolean=false
    var name: String =""
    var total: Int=0
    var type: String=""
    var numberOfOcurrences:Int=0
    var results: ArrayList<Any> = arrayListOf()
}
