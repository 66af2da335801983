/*
 * Serializable preview model whose fields all default to null, so absent JSON keys still decode;
 * sandbox_id maps to sandboxId.
 */
package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SandboxPreview(
    val url: String? = null,
    val port: Int? = null,
    val active: Boolean? = null,
    @SerialName("sandbox_id") val sandboxId: String? = null
)
