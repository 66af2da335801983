/*
 * Decoded form of an app's secret fields grouped by service name; defaults let absent JSON keys
 * decode.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppSecretsResponse(
    @SerialName("app_type") val appType: String = "",
    val services: Map<String, List<AppSecretField>> = emptyMap(),
    @SerialName("can_manage") val canManage: Boolean? = null,
)
