package com.fenraro.app.feature.board

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One worker's run of a task, with its full transcript and usage totals.
 */
@Serializable
data class BoardTaskAgentRun(
    val id: String,
    val task: String? = null,
    @SerialName("bot_name") val botName: String? = null,
    @SerialName("llm_model") val llmModel: String? = null,
    @SerialName("delegated_by_name") val delegatedByName: String? = null,
    @SerialName("delegation_status") val delegationStatus: String? = null,
    @SerialName("archive_reason") val archiveReason: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
    @SerialName("message_count") val messageCount: Int? = null,
    val transcript: List<AgentRunTranscriptEntry> = emptyList(),
    @SerialName("total_input_tokens") val totalInputTokens: Int? = null,
    @SerialName("total_output_tokens") val totalOutputTokens: Int? = null,
    @SerialName("total_cost") val totalCost: Double? = null,
) {
    /** True when the run's delegation status is "failed". */
    val didFail: Boolean get() = delegationStatus == "failed"

    /** Display name of the worker agent that produced this run,
     *  falling back to a generic label when none is set. */
    val displayName: String
        get() = botName?.trim().orEmpty().ifEmpty { "Worker agent" }

    /** A short subtitle line — message count, finished timestamp, cost. */
    fun subtitle(
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        val parts = mutableListOf<String>()
        // A missing count reads as zero, so the subtitle always starts with a message count.
        val count = messageCount ?: 0
        // Only exactly one takes the singular, giving "1 message" but "0 messages".
        parts += "$count message${if (count == 1) "" else "s"}"
        // The timestamp part is skipped when finishedAt is null or BoardDates.parse cannot read
        // it, leaving the other parts in place.
        BoardDates.parse(finishedAt)?.let { instant ->
            parts += DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(locale)
                .format(instant.atZone(zone))
        }
        // Cost is shown only when positive, so a null, zero or negative total adds nothing.
        // Locale.US keeps the decimal point a dot whatever the user's locale, with four places, so
        // 0.01234 becomes "$0.0123".
        totalCost?.takeIf { it > 0 }?.let { parts += "$" + String.format(Locale.US, "%.4f", it) }
        return parts.joinToString(" · ")
    }
}
