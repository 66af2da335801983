/*
 * Decodes a collaborator from snake_case JSON and derives one label to show.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppCollaborator(
    val id: String,
    val email: String? = null,
    @SerialName("display_name")
    val displayName: String? = null,
    @SerialName("avatar_url")
    val avatarUrl: String? = null,
) {
    /**
     * A non-blank displayName wins, else email (even if blank), else id; displayName " " with a
     * null email gives id.
     */
    val name: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: email ?: id
}
