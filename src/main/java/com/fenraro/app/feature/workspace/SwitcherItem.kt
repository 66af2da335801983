/*
 * Draws the workspace at lazy-list index p2 as a row, flagged selected when its id equals
 * currentWorkspaceId; an index outside items throws.
 */
package com.fenraro.app.feature.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.fenraro.app.core.model.Workspace

class SwitcherItem(
    private val items: List<Workspace>,
    private val currentWorkspaceId: String,
    private val onSelect: (Workspace) -> Unit,
){
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int
    ) {
        val it: Workspace = items[p2]
        val selected: Boolean = it.id == currentWorkspaceId
        // Keyed on onSelect and the workspace, so recompositions reuse one lambda that passes this
        // workspace to onSelect.
        val onDelete: (() -> Unit) = remember(onSelect, it) { { onSelect(it) } }
        WorkspaceRow(it, selected, 40.dp, onDelete)
    }
}
