package com.fenraro.app.feature.board

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Board time helpers.
 *
 * Wire values are ISO-8601 instants; a bare date is read as UTC midnight. Formatting uses the given
 * (by default the device) zone and locale.
 */
object BoardDates {
    /** Parse the wire instant, tolerant of both `Z` and numeric offsets, plus a bare date. */
    fun parse(value: String?): Instant? {
        if (value.isNullOrBlank()) return null
        // Offset form is tried first; Instant.parse handles plain UTC "Z" strings, and a bare date
        // such as 2024-03-05 becomes 2024-03-05T00:00Z. Anything else yields null.
        return runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
    }

    /** A due date (user-local [date]) -> wire instant at 12:00 UTC. */
    fun dueDateWire(date: LocalDate): String = "${date}T12:00:00Z"

    /**
     * Medium localized date + short time (in [zone]/[locale]). Falls back to the raw value when it
     * can't be parsed, or empty for null.
     */
    fun mediumDateTime(
        value: String?,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String = parse(value)?.let { instant ->
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale)
            .format(instant.atZone(zone))
    } ?: (value ?: "")

    /** Compact relative age: "just now" / "37m ago" / "5h ago" / "3d ago" / a medium local date. */
    fun relative(
        value: String?,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        // Unparseable or null input gives an empty string here, unlike mediumDateTime, which
        // echoes the raw value.
        val instant = parse(value) ?: return ""
        // Clamped at zero so a timestamp slightly ahead of [now] (clock skew) reads "just now"
        // rather than a negative age.
        val s = (now.epochSecond - instant.epochSecond).coerceAtLeast(0)
        return when {
            s < 60 -> "just now"
            // Integer division truncates: 119 seconds shows "1m ago", 7199 seconds "1h ago".
            s < 3_600 -> "${s / 60}m ago"
            s < 86_400 -> "${s / 3_600}h ago"
            // 604_800 seconds is seven days; from then on an absolute local date replaces the
            // relative text.
            s < 604_800 -> "${s / 86_400}d ago"
            else -> DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(locale)
                .format(instant.atZone(zone))
        }
    }
}
