package com.fenraro.app.feature.chat

import java.time.Instant
import java.time.OffsetDateTime

/**
 * Memoises ISO-8601 timestamp parses in a bounded LRU keyed on the raw timestamp string.
 * Tries an ISO-8601 instant first, then falls back to an ISO-8601 offset date-time.
 * Unparseable timestamps are cached as [Invalid] so they aren't parsed again.
 */
class MessageDateCache(private val limit: Int = 2048) {
    /**
     * Access order is on (third argument true), so reads refresh recency and eviction drops the
     * least recently used timestamp.
     */
    private val map = object : LinkedHashMap<String, Any?>(64, 0.75f, true) {
        // Runs after each insert; with the default limit of 2048 the map holds at most 2048
        // entries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Any?>) = size > limit
    }

    @Synchronized
    fun instant(timestamp: String?): java.time.Instant? {
        if (timestamp == null) return null
        val cached = map[timestamp]
        // Invalid is non-null, so a cached failure returns here as null without reparsing.
        if (cached != null) return cached as? java.time.Instant
        val parsed = parse(timestamp)
        map[timestamp] = parsed ?: Invalid
        return parsed
    }

    private object Invalid

    companion object {
        val shared = MessageDateCache()
        /**
         * A string valid for neither parser yields null rather than throwing.
         */
        fun parse(timestamp: String): java.time.Instant? = runCatching { java.time.Instant.parse(timestamp) }
            .getOrNull()
            ?: runCatching { java.time.OffsetDateTime.parse(timestamp).toInstant() }.getOrNull()
    }
}
