package com.fenraro.app.feature.huddle

/** Presentation model for a call reaction. */
data class HuddleReaction(
    val id: String,
    val emoji: String,
    val name: String,
    val receivedAtMillis: Long,
)
