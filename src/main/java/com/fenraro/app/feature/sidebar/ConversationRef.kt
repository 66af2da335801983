package com.fenraro.app.feature.sidebar

/** A channel or DM to open: its id, the title to show, and what kind of conversation it is. */
data class ConversationRef(
    val id: String,
    val title: String,
    val isDM: Boolean,
    val isPrivate: Boolean = false,
)
