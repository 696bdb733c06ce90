/*
 * Mutable holder for one calendar day of a reading plan, with an optional Section.
 */
package com.melvarix.scriptureplus.models.reading_plan

class CalendarDay {
    var sectionDay: Section? = null
    var numberDay: Int = 0
    var date: String = ""
    var monthKey: String = ""
    var completed: Boolean = false
    var startDate: String = ""
    var endDate: String = ""
}
