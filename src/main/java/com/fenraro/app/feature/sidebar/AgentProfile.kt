package com.fenraro.app.feature.sidebar

/**
 * Agent profile with its wire value, display label and description.
 */
enum class AgentProfile(
    val wire: String,
    val label: String,
    val description: String,
) {
    /**
     * The wire value is a lowercase string separate from the constant name, so renaming a constant
     * leaves it unchanged.
     */
    CHAT("chat", "Chat", "Quick conversations and Q&A"),
    CODING("coding", "Coding", "Write code, debug, and run tests"),
    RESEARCH("research", "Research", "Deep dives and multi-step analysis"),
}
