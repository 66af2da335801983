/*
 * Decodes one user connection from JSON; only id is required, and the other fields default to
 * null.
 */
package com.fenraro.app.feature.chat.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserConnectionInfo(
    val id: String,
    val connector: ConnectorEmbed? = null,
    @SerialName("connector_slug") val connectorSlug: String? = null,
    val status: String? = null,
    @SerialName("external_account_name") val externalAccountName: String? = null,
) {
    /**
     * Prefers the connector name, then the slug, then a fixed label.
     */
    val title: String get() = connector?.name ?: connectorSlug ?: "Connector"
}
