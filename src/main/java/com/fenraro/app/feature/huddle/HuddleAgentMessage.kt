package com.fenraro.app.feature.huddle

/** A message in the agent chat, from the user or a bot. */
data class HuddleAgentMessage(
    val id: String,
    val isBot: Boolean,
    val name: String,
    val content: String,
    val isWorking: Boolean = false,
    val steps: List<HuddleAgentStep> = emptyList(),
)
