package com.fenraro.app.feature.calendar

import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.core.auth.User
import java.time.Instant
import java.time.ZoneId

/**
 * Uses the user's profile timezone when it is marked explicit and parses as a valid zone;
 * otherwise falls back to [device].
 */
fun resolveUserTimeZone(user: User?, device: ZoneId = ZoneId.systemDefault()): ZoneId {
    // Blank or whitespace-only timezones count as absent.
    val raw = user?.timezone?.trim().orEmpty()
    if (user?.timezoneExplicit == true && raw.isNotEmpty()) {
        // An unknown or malformed zone id (ZoneId.of throws) falls back to the device zone instead
        // of failing.
        return runCatching { ZoneId.of(raw) }.getOrDefault(device)
    }
    return device
}

/** Prefers the logged-in session user when it is the same user as [fallback]. */
fun AppContainer.currentUserTimeZone(fallback: User): ZoneId {
    // A stale or different logged-in user is ignored so a newer profile never leaks across
    // accounts.
    val liveUser = (authRepository.state.value as? SessionState.LoggedIn)
        ?.user
        ?.takeIf { it.id == fallback.id }
    return resolveUserTimeZone(liveUser ?: fallback)
}

/** The upcoming-events card: which events it lists and the time-zone note beside their times. */
object CalendarUpcoming {
    /** A note naming [zone] when its clock differs from the [device] zone's, else null. */
    fun zoneNote(zone: ZoneId, device: ZoneId): String? =
        if (zone == device || zone.rules == device.rules) null else zone.id

    /** The events that have not ended by [now], earliest start first, marked when already going on. */
    fun items(events: List<CalendarEvent>, zone: ZoneId, now: Instant): List<UpcomingEvent> =
        events.mapNotNull { e ->
            val start = e.startInstant(zone) ?: return@mapNotNull null
            val end = e.endInstant(zone) ?: start
            if (end.isAfter(now) || (end == start && !start.isBefore(now))) {
                UpcomingEvent(e, start, end, ongoing = !start.isAfter(now) && end.isAfter(now))
            } else {
                null
            }
        }.sortedBy { it.start }
}
