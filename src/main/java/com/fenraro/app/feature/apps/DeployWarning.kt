/*
 * Serializable deploy warning whose fields all default to null, so any may be missing when
 * decoded.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.Serializable

@Serializable
data class DeployWarning(
    val code: String? = null,
    val level: String? = null,
    val message: String? = null,
    val key: String? = null,
    val service: String? = null,
)
