/*
 * Decoded page of messages; offset and the idempotent-send flag become null when the payload omits
 * them.
 */
package com.fenraro.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val messages: List<Message>,
    val offset: Int? = null,
    @SerialName("supports_idempotent_sends") val supportsIdempotentSends: Boolean? = null,
)
