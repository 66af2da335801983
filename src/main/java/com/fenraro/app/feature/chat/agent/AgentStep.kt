package com.fenraro.app.feature.chat.agent

import com.fenraro.app.core.network.nzeroJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Process-panel step of an agent run: a real tool call, an internal `_thinking`
 * placeholder or a `_plan` marker.
 */
@Serializable
data class AgentStep(
    val step: Int = 0,
    val description: String = "",
    val tool: String? = null,
    val status: String = "",
    @SerialName("started_at") val startedAt: Double? = null,
    @SerialName("finished_at") val finishedAt: Double? = null,
    val output: String? = null,
) {
    val isDone get() = status == "done"
    val isInProgress get() = status == "in_progress"
    val isError get() = status == "error"

    // _thinking is internal; _plan is a plan marker — neither is a real tool chip.
    val isVisible get() = tool != "_thinking" && tool != "_plan"

    /**
     * A step without a tool gets "none", so step 3 with no tool keys as "3-none".
     */
    val key get() = "$step-${tool ?: "none"}"

    companion object {
        /// Decodes a JSON list of steps; null or malformed input yields an empty list.
        fun decode(element: JsonElement?): List<AgentStep> {
            if (element == null) return emptyList()
            return try {
                nzeroJson.decodeFromJsonElement(ListSerializer(serializer()), element)
            } catch (_: Throwable) {
                emptyList()
            }
        }

        /// "45s" / "2m 08s".
        fun formatSeconds(seconds: Double): String {
            // Fractions are truncated, not rounded, and negative durations show as "0s".
            val total = seconds.coerceAtLeast(0.0).toLong()
            if (total < 60) return "${total}s"
            // Minutes are not capped at hours and seconds are zero-padded: 3725.9 gives "62m 05s",
            // while 45.7 gives "45s".
            return "${total / 60}m ${(total % 60).toString().padStart(2, '0')}s"
        }
    }
}
