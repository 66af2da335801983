/*
 * Search date ranges with display labels; ANY's null days sets no cutoff.
 */
package com.fenraro.app.feature.chat.search

enum class DateFilter(val label: String, val days: Long?) {
    ANY("Any time", null),
    DAY("Today", 1),
    WEEK("Past week", 7),
    MONTH("Past month", 30),
}
