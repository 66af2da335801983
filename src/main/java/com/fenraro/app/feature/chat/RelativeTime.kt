package com.fenraro.app.feature.chat

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

/** "just now", "5m ago", "3h ago", "2d ago" for an ISO-8601 time; null when absent or unreadable. */
fun relativeTime(iso: String?, now: Instant = Instant.now()): String? {
    if (iso.isNullOrBlank()) return null
    // Null comes back only when both parsers fail; neither one throws out of this function.
    val at = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(iso) }.getOrNull() ?: return null
    // A future time clamps to zero and reads "just now". The division floors: 90 s gives "1m ago"
    // and 7,199 s gives "1h ago".
    val s = Duration.between(at, now).seconds.coerceAtLeast(0)
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60}m ago"
        s < 86_400 -> "${s / 3600}h ago"
        else -> "${s / 86_400}d ago"
    }
}
