/*
 * A day's date, its current-month and today flags, and its events.
 */
package com.fenraro.app.feature.calendar

import java.time.LocalDate

data class CalendarDay(
    val date: LocalDate,
    val isCurrentMonth: Boolean,
    val isToday: Boolean,
    val events: List<CalendarEvent>,
)
