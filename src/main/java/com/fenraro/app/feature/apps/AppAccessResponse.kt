/*
 * Holds the decoded app access payload; absent fields default to the "workspace" level and no
 * allowed users.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppAccessResponse(
    @SerialName("access_level") val accessLevel: String = "workspace",
    @SerialName("allowed_user_ids") val allowedUserIds: List<String> = emptyList(),
)
