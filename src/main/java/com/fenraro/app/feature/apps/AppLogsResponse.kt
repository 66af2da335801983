/*
 * Holds a decoded logs reply; a missing logs field falls back to empty.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.Serializable

@Serializable
data class AppLogsResponse(
    val logs: String = "",
)
