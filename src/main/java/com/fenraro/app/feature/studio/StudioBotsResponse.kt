/*
 * Wraps the bot list; a missing workspace_bots key decodes as an empty list.
 */
package com.fenraro.app.feature.studio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StudioBotsResponse(
    @SerialName("workspace_bots") val workspaceBots: List<StudioBot> = emptyList(),
)
