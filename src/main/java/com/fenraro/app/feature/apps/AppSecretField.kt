/*
 * Describes one secret entry, decoded with kotlinx.serialization: only key is required, other
 * fields are null when absent, and the JSON name is_set maps to isSet.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppSecretField(
    val key: String,
    val label: String? = null,
    val generate: Boolean? = null,
    val required: Boolean? = null,
    @SerialName("is_set") val isSet: Boolean? = null,
)
