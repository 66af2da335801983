package com.fenraro.app.feature.calendar

import java.time.Instant

/**
 * One upcoming calendar item: the [event] together with its resolved [start] and [end] instants.
 */
data class UpcomingEvent(
    val event: CalendarEvent,
    val start: Instant,
    val end: Instant,
    /** True when the event is currently taking place. */
    val ongoing: Boolean,
)
