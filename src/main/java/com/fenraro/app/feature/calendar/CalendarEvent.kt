package com.fenraro.app.feature.calendar

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Field names match the JSON keys, and the snake_case keys are mapped by SerialName; only id and
 * start are required when decoding.
 */
@Serializable
data class CalendarEvent(
    val id: String,
    val summary: String = "",
    val description: String? = null,
    val start: String,
    val end: String = "",
    @SerialName("all_day")
    val allDay: Boolean = false,
    @SerialName("html_link")
    val htmlLink: String? = null,
    val location: String? = null,
    val status: String? = null,
    @SerialName("meeting_link")
    val meetingLink: String? = null,
) {
    fun startInstant(zone: ZoneId): Instant? = CalendarDates.parse(start, allDay, zone)
    fun endInstant(zone: ZoneId): Instant? = CalendarDates.parse(end, allDay, zone)

    /** The calendar day this event lands on. For all-day events, the leading
     *  date of [start] is taken directly as the calendar day, since re-zoning
     *  a parsed instant can shift it by a day. For timed events, uses the
     *  start instant in [zone]. */
    fun startDay(zone: ZoneId): LocalDate? {
        // Only the first ten characters are parsed, so "2024-05-01T00:00:00Z" reads as its date;
        // text that is not an ISO date gives null.
        if (allDay) return runCatching { LocalDate.parse(start.take(10)) }.getOrNull()
        return startInstant(zone)?.atZone(zone)?.toLocalDate()
    }

    fun timeRange(zone: ZoneId, locale: Locale = Locale.getDefault()): String {
        if (allDay) return "All day"
        // An unparseable start gives an empty string; an unparseable end shows the start time
        // alone.
        val s = startInstant(zone) ?: return ""
        val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
        val e = endInstant(zone)
        return if (e != null) "${formatter.format(s.atZone(zone))} – ${formatter.format(e.atZone(zone))}"
               else formatter.format(s.atZone(zone))
    }

    /**
     * Link to join this event's meeting, or null.
     *
     * Prefers [meetingLink] when it is an http(s) URL, falling back to
     * scanning [description] for a URL whose path starts with `/huddle/`.
     */
    val meetingUrl: String? get() {
        val explicit = meetingLink?.trim()
        // Only http and https links are returned as they stand; any other non-blank value falls
        // back to scanning the description.
        if (explicit != null && (explicit.startsWith("https://", true) || explicit.startsWith("http://", true))) {
            return explicit
        }
        val description = description ?: return null
        return URL_PATTERN.findAll(description)
            .map { it.value.trimEnd('.', ',', ')', ']', '>') }
            .firstOrNull { url ->
                runCatching {
                    // URI throws on malformed text and its path can be null; either case counts as
                    // no match, so the scan moves on to the next URL.
                    URI(url).path.startsWith("/huddle/")
                }.getOrDefault(false)
            }
    }

    companion object {
        // http(s) URLs running up to whitespace, a quote or an angle bracket.
        private val URL_PATTERN = Regex("""https?://[^\s"'<>]+""", RegexOption.IGNORE_CASE)
    }
}
