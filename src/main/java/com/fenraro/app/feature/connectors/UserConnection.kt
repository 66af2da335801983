/*
 * Holds one connection to a connector, decoded from snake_case JSON fields by
 * kotlinx.serialization. Every field except id has a default, and title falls back from name to
 * slug to "Connector".
 */
package com.fenraro.app.feature.connectors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One of the user's (or the workspace's) connections to a connector. */
@Serializable
data class UserConnection(
    val id: String,
    @SerialName("connector_slug") val slug: String = "",
    @SerialName("connector_name") val name: String? = null,
    @SerialName("icon_emoji") val iconEmoji: String? = null,
    val status: String? = null,
    @SerialName("external_account_name") val accountName: String? = null,
) {
    val title: String get() = name ?: slug.ifEmpty { "Connector" }
}
