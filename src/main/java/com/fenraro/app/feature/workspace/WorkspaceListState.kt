/*
 * Immutable snapshot of the workspace screen: the loaded list, the current selection, a loading
 * flag and an error message.
 */
package com.fenraro.app.feature.workspace

import com.fenraro.app.core.model.Workspace

data class WorkspaceListState(
    val workspaces: List<Workspace> = emptyList(),
    val selected: Workspace? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)
