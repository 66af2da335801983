/*
 * Holds a connector's slug, name and emoji icon, read and written with kotlinx serialization.
 */
package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input missing any key still decodes; iconEmoji uses the key
 * icon_emoji.
 */
@Serializable
data class ConnectorEmbed(
    val slug: String? = null,
    val name: String? = null,
    @SerialName("icon_emoji") val iconEmoji: String? = null,
)
