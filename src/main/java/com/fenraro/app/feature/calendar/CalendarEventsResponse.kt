package com.fenraro.app.feature.calendar

import kotlinx.serialization.Serializable

/** `GET /calendar/events/list`: the events inside the requested window. */
@Serializable
data class CalendarEventsResponse(
    val events: List<CalendarEvent> = emptyList(),
)
