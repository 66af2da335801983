/*
 * Holds one decoded workspace; only id and name are required, and the other fields take their
 * defaults when absent.
 */
package com.fenraro.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The keys icon_url and my_role map to camelCase properties.
 */
@Serializable
data class Workspace(
    val id: String,
    val name: String,
    val slug: String = "",
    val description: String? = null,
    @SerialName("icon_url") val iconUrl: String? = null,
    val owner: String? = null,
    val created: String? = null,
    val modified: String? = null,
    @SerialName("my_role") val myRole: String? = null,
)
