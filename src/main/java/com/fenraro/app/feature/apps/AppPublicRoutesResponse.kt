/*
 * Decodes a list of path strings; a missing paths key becomes an empty list.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.Serializable

@Serializable
data class AppPublicRoutesResponse(
    val paths: List<String> = emptyList(),
)
