package com.fenraro.app.feature.chat

/**
 * One forwardable destination — a room or a DM.
 */
data class ForwardTarget(
    val id: String,
    val title: String,
    /** `true` for a DM, `false` for a room. */
    val isDM: Boolean,
)
