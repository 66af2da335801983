package com.fenraro.app.feature.huddle

/** One step of the agent's work, with the tool it used, if any. */
data class HuddleAgentStep(
    val step: Int,
    val description: String,
    val tool: String?,
)
