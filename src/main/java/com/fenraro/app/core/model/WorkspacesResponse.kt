/*
 * Wraps the list of workspaces under a required top-level workspaces key.
 */
package com.fenraro.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkspacesResponse(
    val workspaces: List<Workspace>,
)
