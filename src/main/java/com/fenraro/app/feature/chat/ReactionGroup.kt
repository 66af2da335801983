package com.fenraro.app.feature.chat

/** A reaction chip: an emoji, how many reacted, and whether *I* did. */
data class ReactionGroup(val emoji: String, val count: Int, val includesMe: Boolean)
