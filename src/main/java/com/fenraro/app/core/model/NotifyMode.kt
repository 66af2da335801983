/*
 * Each mode pairs a wire string with display text, and of maps server fields back to a mode.
 */
package com.fenraro.app.core.model

/** Conversation notification mode. */
enum class NotifyMode(val wire: String, val label: String, val detail: String) {
    ALL("all", "All messages", "Notify me about every message and reply."),
    MENTIONS("mentions", "Mentions only", "Notify me only when someone mentions me."),
    MUTED("none", "Muted", "No alerts from this conversation.");

    companion object {
        /**
         * Muting wins, so isMuted true yields MUTED even alongside "mentions"; null or
         * unrecognised settings fall back to ALL.
         */
        fun of(isMuted: Boolean?, notifySettings: String?): NotifyMode = when {
            isMuted == true || notifySettings == "none" -> MUTED
            notifySettings == "mentions" -> MENTIONS
            else -> ALL
        }
    }
}
