package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Structured data from an `action_confirmation` tool result.
 */
@Serializable
data class ActionMetadata(
    val type: String? = null,
    val status: String? = null,
    val summary: String? = null,
    @SerialName("pending_action_id") val pendingActionId: String? = null,
    @SerialName("response_format") val responseFormat: String? = null,
    @SerialName("response_options") val responseOptions: List<String>? = null,
    @SerialName("requested_by_id") val requestedById: String? = null,
    @SerialName("requested_by_name") val requestedByName: String? = null,
) {
    /**
     * Both checks are exact and case-sensitive, and false when null.
     */
    val isConfirmation: Boolean get() = type == "action_confirmation"
    val isPending: Boolean get() = status == "pending"
    /**
     * A multiple_choice format with null or empty options is not treated as multiple choice.
     */
    val isMultipleChoice: Boolean
        get() = responseFormat == "multiple_choice" && !responseOptions.isNullOrEmpty()

    /** Only the requester may resolve a pending action; if either the
     * requester or the current user is unknown, resolving is allowed. */
    fun canResolve(currentUserId: String?): Boolean =
        requestedById == null || currentUserId == null || requestedById == currentUserId

    /** An action can only be acted on when its pending action id is a UUID. */
    val canAct: Boolean get() = pendingActionId.isUuid()

    companion object {
        /** A choice approves unless it contains a deny keyword
         * ("deny", "cancel" or "reject"), compared case-insensitively. */
        fun approves(choice: String): Boolean {
            // Kotlin's lowercase() is locale-invariant.
            val c = choice.lowercase()
            // Matching is by substring, so any choice containing a keyword denies: "Cancelled" or
            // "Don't reject" both deny, while an empty choice approves.
            return listOf("deny", "cancel", "reject").none { it in c }
        }
    }
}
