/*
 * Request body for creating an invite, serialized with snake_case JSON keys.
 */
package com.fenraro.app.feature.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateInviteRequest(
    @SerialName("max_uses") val maxUses: Int,
    @SerialName("expires_in_days") val expiresInDays: Int,
)
