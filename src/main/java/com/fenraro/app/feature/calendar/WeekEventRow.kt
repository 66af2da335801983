/*
 * Builds a lazy-list item lambda that looks up the event at an index and draws it with EventRow.
 */
package com.fenraro.app.feature.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import java.time.ZoneId

/**
 * Every row built here passes isInProgress as false, whatever the event's times.
 */
fun WeekEventRow(
    items: List<CalendarEvent>,
    zone: ZoneId,
    onJoin: (CalendarEvent) -> Unit,
    onOpen: (CalendarEvent) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val event = items[index]
    EventRow(
        event = event,
        zone = zone,
        isInProgress = false,
        onJoin = onJoin,
        onOpen = onOpen,
    )
}
