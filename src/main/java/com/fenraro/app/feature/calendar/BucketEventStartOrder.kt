/*
 * Orders calendar events by start instant in one fixed zone, null starts first.
 */
package com.fenraro.app.feature.calendar

import java.time.ZoneId

class BucketEventStartOrder(
    private val zone: ZoneId,
) : Comparator<CalendarEvent> {
    override fun compare(a: CalendarEvent, b: CalendarEvent) =
        compareValues(a.startInstant(zone), b.startInstant(zone))
}
