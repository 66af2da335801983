/*
 * Holds one device record decoded by kotlinx.serialization, mapping snake_case keys onto
 * properties.
 */
package com.fenraro.app.feature.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; any other missing key becomes null or an
 * empty string.
 */
@Serializable
data class UserDevice(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("device_name") val deviceName: String = "",
    @SerialName("device_type") val deviceType: String = "",
    @SerialName("last_active") val lastActive: String? = null,
    val created: String? = null,
    @SerialName("is_revoked") val isRevoked: Boolean? = null,
)
