/*
 * Describes a calendar event to create: title, start and end must be supplied, and the other
 * fields default to empty or false.
 */
package com.fenraro.app.feature.calendar

import java.time.LocalDateTime

data class NewCalendarEvent(
    val title: String,
    val description: String = "",
    val allDay: Boolean = false,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val location: String = "",
    /** Guest e-mail addresses to invite. */
    val attendeeEmails: List<String> = emptyList(),
)
