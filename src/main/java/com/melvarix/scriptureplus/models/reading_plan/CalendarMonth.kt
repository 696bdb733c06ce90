/*
 * Mutable holder describing one calendar month by key and label.
 */
package com.melvarix.scriptureplus.models.reading_plan

class CalendarMonth {
    var countDays: Int = 0
    var startDay: Int = 0
    var key: String = ""
    var label: String = ""
}
