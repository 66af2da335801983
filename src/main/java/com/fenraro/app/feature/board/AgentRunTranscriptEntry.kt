/*
 * Transcript entry of an agent run, read from JSON with snake_case keys, with a display-name
 * fallback.
 */
package com.fenraro.app.feature.board

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentRunTranscriptEntry(
    val id: String,
    val created: String? = null,
    @SerialName("user_name")
    val userName: String? = null,
    @SerialName("is_bot")
    val isBot: Boolean? = null,
    val content: String? = null
) {
    /**
     * A blank or missing userName gives "Agent" when isBot is true and "Unknown" otherwise, while
     * " bot1 " becomes "bot1".
     */
    val authorName: String
        get() = userName?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (isBot == true) "Agent" else "Unknown"
}
