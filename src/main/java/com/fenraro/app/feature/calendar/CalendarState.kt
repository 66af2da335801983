/*
 * Holds the calendar screen's state as one immutable value: connection flags, loaded and upcoming
 * events, loading and error messages, and the visible month, week and selection.
 */
package com.fenraro.app.feature.calendar

import java.time.LocalDate
import java.time.YearMonth

/**
 * Only month and weekAnchor have no defaults, so every construction must pass them; isConnected
 * starts as null rather than false.
 */
data class CalendarState(
    val isConnected: Boolean? = null,
    val needsReconnect: Boolean = false,
    val events: List<CalendarEvent> = emptyList(),
    val eventsLoading: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
    val month: YearMonth,
    val weekAnchor: LocalDate,
    val viewMode: CalendarViewMode = CalendarViewMode.MONTH,
    val selectedDate: LocalDate? = null,
    val meetingError: String? = null,
    val isJoiningMeeting: Boolean = false,
    val selectedEvent: CalendarEvent? = null,
    val upcomingEvents: List<CalendarEvent> = emptyList(),
    val upcomingLoaded: Boolean = false,
)
