/*
 * Holds the huddle assistant's state as an immutable value: chat history, the working flag and
 * steps, and connectors with their loading flag and error.
 */
package com.fenraro.app.feature.huddle

/** State of the huddle assistant: chat messages, agent steps and connectors. */
data class HuddleAssistantState(
    val messages: List<HuddleAgentMessage> = listOf(WELCOME),
    val isWorking: Boolean = false,
    val steps: List<HuddleAgentStep> = emptyList(),
    val attached: List<HuddleSessionConnector> = emptyList(),
    val available: List<HuddleAvailableConnector> = emptyList(),
    val connectorsLoading: Boolean = false,
    val connectorError: String? = null,
) {
    companion object {
        /**
         * Default first message, so a new state starts with one bot greeting whose id is welcome.
         */
        val WELCOME = HuddleAgentMessage(
            id = "welcome",
            isBot = true,
            name = "Huddle AI",
            content = "I'm your huddle assistant. I can help summarize the conversation, " +
                "answer questions, or take notes.",
        )
    }
}
