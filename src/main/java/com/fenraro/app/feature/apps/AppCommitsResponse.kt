/*
 * Serializable commit-list payload; absent keys default to empty commits and null repo or error.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.Serializable

@Serializable
data class AppCommitsResponse(
    val commits: List<AppCommit> = emptyList(),
    val repo: String? = null,
    val error: String? = null,
)
