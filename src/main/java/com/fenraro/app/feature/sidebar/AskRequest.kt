/*
 * Holds a message text and a clear_context flag that is false unless set.
 */
package com.fenraro.app.feature.sidebar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskRequest(
    val message: String,
    @SerialName("clear_context") val clearContext: Boolean = false,
)
