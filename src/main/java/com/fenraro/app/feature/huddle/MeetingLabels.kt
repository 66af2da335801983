/*
 * Builds the display strings for huddle list rows and orders the sessions: title, secondary
 * context, date and duration, people and chat counts. label picks the saved title, then the other
 * people in a direct call, then the channel. context reruns label with the title cleared, so the
 * channel appears on the second line only when a title holds the first. subtitle joins that
 * context with meta, which combines the localized start from parseInstant with duration.
 */
package com.fenraro.app.feature.huddle

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Shared, pure formatting helpers for huddle sessions. */
internal object MeetingLabels {
    /**
     * me must already be trimmed and lowercased, and names are compared the same way, so matching
     * ignores case and surrounding spaces.
     */
    private fun isNotMe(me: String, name: String): Boolean =
        name.isNotBlank() && name.trim().lowercase() != me

    /** People on the other side of a 1:1 huddle, excluding the current user. */
    private fun otherPeople(s: HuddleSessionSummary, myName: String?): List<String> {
        // A null myName becomes empty, so no non-blank name matches it and every name is kept.
        val me = myName.orEmpty().trim().lowercase()
        val fromParticipants = s.participantNames.filter { isNotMe(me, it) }.map { it.trim() }
        if (fromParticipants.isNotEmpty()) return fromParticipants
        // Fall back to the comma-separated names in the channel name.
        return s.channelName.split(',').map { it.trim() }.filter { isNotMe(me, it) }
    }

    /**
     * Primary row title: saved title, a person for direct calls, then channel.
     * Never returns a blank string.
     */
    fun label(s: HuddleSessionSummary, myName: String? = null): String {
        val title = s.title.trim()
        if (title.isNotEmpty()) return title
        if (s.isDirect) {
            val others = otherPeople(s, myName)
            if (others.isNotEmpty()) return others.joinToString(", ")
            // Reached when every name is blank or belongs to the current user.
            return "Direct call"
        }
        val channel = s.channelName.trim()
        if (channel.isEmpty()) return "Huddle"
        // Meeting channels show bare; others get a hash, so "general" becomes "#general".
        return if (s.channelIsMeeting) channel else "#$channel"
    }

    /** Secondary context shown when the session has its own title. */
    fun context(s: HuddleSessionSummary, myName: String? = null): String {
        if (s.title.isBlank()) return ""
        val ch = label(s.copy(title = ""), myName)
        // The generic fallbacks are hidden because they add nothing under a real title.
        return if (ch == "Huddle" || ch == "Direct call") "" else ch
    }

    fun duration(seconds: Double?): String {
        val total = seconds ?: return ""
        if (total <= 0) return ""
        // Under a minute, seconds are rounded, so 42.4 gives "42 s".
        if (total < 60) return "${Math.round(total)} s"
        // Minutes are truncated: 3725 s gives 62 min, shown as "1 h 2 min"; 3600 s gives "1 h".
        val minutes = (total / 60).toLong()
        if (minutes < 60) return "$minutes min"
        val h = minutes / 60
        val m = minutes % 60
        return if (m > 0) "$h h $m min" else "$h h"
    }

    fun meta(s: HuddleSessionSummary, zone: ZoneId, locale: Locale = Locale.getDefault()): String {
        val parts = mutableListOf<String>()
        // A missing or unparseable start leaves out the date and time, so only the duration
        // remains or the result is empty.
        parseInstant(s.startedAt)?.let { instant ->
            val zdt = instant.atZone(zone)
            val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).format(zdt)
            val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(zdt)
            parts += date
            parts += time
        }
        val dur = duration(s.durationSeconds)
        if (dur.isNotEmpty()) parts += dur
        return parts.joinToString(" · ")
    }

    /** Compact second line for list rows: optional channel + when/duration. */
    fun subtitle(s: HuddleSessionSummary, myName: String?, zone: ZoneId, locale: Locale = Locale.getDefault()): String =
        listOf(context(s, myName), meta(s, zone, locale)).filter { it.isNotEmpty() }.joinToString(" · ")

    fun participantSummary(names: List<String>, max: Int = 3): String {
        val clean = names.filter { it.isNotBlank() }
        // For names [A, B, C, D, E] with max 3 the result is "A, B, C +2".
        if (clean.size <= max) return clean.joinToString(", ")
        val shown = clean.take(max).joinToString(", ")
        return "$shown +${clean.size - max}"
    }

    fun people(s: HuddleSessionSummary): String {
        val n = s.participantCount
        val countText = "$n participant${if (n == 1) "" else "s"}"
        if (s.isDirect) return countText
        val summary = participantSummary(s.participantNames)
        // Falls back to the count when no non-blank names exist.
        return summary.ifEmpty { countText }
    }

    fun chat(s: HuddleSessionSummary): String = when (s.chatMessageCount) {
        0 -> ""
        1 -> "1 message"
        else -> "${s.chatMessageCount} messages"
    }

    /** Live sessions first, then newest. */
    fun sorted(sessions: List<HuddleSessionSummary>): List<HuddleSessionSummary> =
        sessions.sortedWith(
            compareBy<HuddleSessionSummary> { if (it.isLive) 0 else 1 }
                .thenByDescending { it.startedAtMillis },
        )

    internal fun parseInstant(value: String?): Instant? {
        if (value.isNullOrBlank()) return null
        // Tries Instant.parse first and then OffsetDateTime.parse, returning null if both throw.
        return runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
    }
}
