package com.fenraro.app.feature.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.ZoneId

/** Lazy list item content that shows an event row with the flag set to true. Called from the list as `items(n) { closure(this, it) }`. */
class TodayEventRow(
    private val items: List<CalendarEvent>,
    private val zone: ZoneId,
    private val onJoin: (CalendarEvent) -> Unit,
    private val onOpen: (CalendarEvent) -> Unit,
) {
    /**
     * Passes true as EventRow's in-progress flag. The scope is unused, and an index outside items
     * throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        EventRow(items[index], zone, true, onJoin, onOpen)
    }
}
