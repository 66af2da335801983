package com.fenraro.app.feature.sidebar

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lightweight sidebar summary of one hosted app.
 */
@Serializable
data class HostedAppSummary(
    val id: String,
    val subdomain: String = "",
    @SerialName("app_type") val appType: String? = null,
    @SerialName("app_type_display") val appTypeDisplay: String? = null,
    val status: String = "",
    val url: String? = null,
    @SerialName("icon_url") val iconUrl: String? = null,
    @SerialName("is_core") val isCore: Boolean? = null,
) {
    /** Human label — backend `app_type_display` if not blank, else the subdomain. */
    val displayName: String get() = appTypeDisplay?.takeIf { it.isNotBlank() } ?: subdomain
}
