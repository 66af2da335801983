/*
 * The two calendar layouts, each carrying the label shown for it.
 */
package com.fenraro.app.feature.calendar

enum class CalendarViewMode(val label: String) { MONTH("Month"), WEEK("Week") }
