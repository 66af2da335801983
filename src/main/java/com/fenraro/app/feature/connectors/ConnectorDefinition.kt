/*
 * Holds one connector's data decoded from JSON with snake_case keys, plus two flags derived from
 * its auth type.
 */
package com.fenraro.app.feature.connectors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, slug and name are required; every other field defaults to null when its key is missing.
 */
@Serializable
data class ConnectorDefinition(
    val id: String,
    val slug: String,
    val name: String,
    val description: String? = null,
    val category: String? = null,
    @SerialName("auth_type")        val authType: String? = null,
    @SerialName("connection_scope") val connectionScope: String? = null,
    @SerialName("icon_emoji")       val iconEmoji: String? = null,
    @SerialName("help_url")         val helpUrl: String? = null,
    @SerialName("help_text")        val helpText: String? = null,
    @SerialName("sort_order")       val sortOrder: Int? = null,
    @SerialName("has_provider")     val hasProvider: Boolean? = null,
) {
    /**
     * Exact, case-sensitive match: a null or other authType such as "OAuth2" leaves both flags
     * false.
     */
    val isOAuth: Boolean get() = authType == "oauth2"
    val isApiKey: Boolean get() = authType == "api_key"
}
