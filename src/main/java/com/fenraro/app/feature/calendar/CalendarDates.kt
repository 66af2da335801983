/*
 * Turns calendar date strings into instants by trying a date-only form first, then offset, instant
 * and local date-time forms, and passes week starts to WeekStart.
 */
package com.fenraro.app.feature.calendar

import com.fenraro.app.ui.WeekStart
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset

object CalendarDates {
    fun parse(value: String, allDay: Boolean, zone: ZoneId): Instant? {
        if (value.isBlank()) return null
        // A ten-character value is read as a bare date at the zone's midnight, and a failed parse
        // falls through to the other formats.
        if (allDay || value.length == 10) {
            runCatching {
                return LocalDate.parse(value.take(10)).atStartOfDay(zone).toInstant()
            }
        }
        return runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(value).atZone(ZoneOffset.UTC).toInstant()
            }.getOrNull()
    }

    fun startOfWeek(date: LocalDate): LocalDate = WeekStart.startOfWeek(date)
}
