/*
 * Serializable container record: only id is required, snake_case JSON keys map via SerialName, and
 * other fields fall back to defaults when absent.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppContainerInfo(
    val id: String,
    @SerialName("service_name") val serviceName: String = "",
    @SerialName("is_entrypoint") val isEntrypoint: Boolean? = null,
    val status: String? = null,
)
