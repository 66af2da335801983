package com.fenraro.app.feature.push

/**
 * The channels a user may switch off individually (per-type preferences).
 *
 * The channel a notification is created on is the channel its type resolves to,
 * so the user's toggle and the posted notification cannot disagree.
 */
enum class NotificationChannelKind(
    val id: String,
    val title: String,
    val description: String,
    /** Default importance. */
    val important: Boolean,
) {
    /**
     * The id is the system channel id; renaming it creates a new channel and loses the user's
     * settings for the old one.
     */
    MESSAGES(
        "messages",
        "Messages",
        "Direct messages, replies and channel messages",
        important = true,
    ),
    MENTIONS(
        "mentions",
        "Mentions",
        "When someone @mentions you",
        important = true,
    ),
    HUDDLES(
        "huddles",
        "Huddles",
        "Incoming huddle calls",
        important = true,
    ),
    AGENTS(
        "agents",
        "Agents",
        "Agent runs that finished or failed",
        important = false,
    ),
    /**
     * Any type not listed in forType, including new server types, lands here.
     */
    OTHER(
        "other",
        "Boards, calendar & workspace",
        "Tasks, events, invites and app updates",
        important = false,
    );

    /**
     * Matching is exact and case-sensitive: "Mention" or "direct_message " fall to OTHER, not
     * their intended channel.
     */
    companion object {
        /** Which channel a notification of this type lands on. */
        fun forType(type: String?): NotificationChannelKind = when (type) {
            "direct_message", "channel_message", "thread_reply",
            "reply", "reaction" -> MESSAGES
            // All @-mention flavours collapse onto one preference: the user
            // sees "Mentions", not three.
            "channel_mention", "board_mention", "mention" -> MENTIONS
            "huddle_call" -> HUDDLES
            "agent_completed", "agent_failed" -> AGENTS
            // Reminders and a missing or empty type fall back to messages.
            "message_reminder", "",
            null -> MESSAGES
            else -> OTHER
        }
    }
}
