package com.fenraro.app.feature.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Profile fields serialized under snake_case names.
@Serializable
data class ProfileUpdate(
    @SerialName("display_name") val displayName: String,
    @SerialName("custom_status") val customStatus: String,
)
