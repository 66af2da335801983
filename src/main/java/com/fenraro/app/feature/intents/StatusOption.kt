package com.fenraro.app.feature.intents

import java.util.Locale

/**
 * User statuses with their backend wire token and display label.
 */
enum class StatusOption(val wire: String, val label: String) {
    ONLINE("online", "Online"),
    AWAY("away", "Away"),
    DND("dnd", "Do Not Disturb"),
    OFFLINE("offline", "Offline");

    /**
     * Wire tokens and labels are compared lowercase, so each must stay unique across entries or
     * the first declared entry wins.
     */
    companion object {
        /** Resolve free text to a status by wire token, label or a known synonym, or null when none matches. */
        fun match(value: String?): StatusOption? {
            // Null, blank and whitespace-only input all return null; trimming and Locale.ROOT
            // lowercasing make "  Away " match the same as "away", independent of device locale.
            val n = value?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
            // Exact wire token or label first.
            entries.firstOrNull { it.wire == n || it.label.lowercase(Locale.ROOT) == n }?.let { return it }
            // A few natural synonyms.
            return when (n) {
                "online", "available", "active", "here" -> ONLINE
                "away", "idle", "brb" -> AWAY
                "dnd", "do not disturb", "do-not-disturb", "busy" -> DND
                "offline", "invisible" -> OFFLINE
                else -> null
            }
        }
    }
}
