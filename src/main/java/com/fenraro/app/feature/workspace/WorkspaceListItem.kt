/*
 * Draws the workspace at lazy-list index p2 as an unselected row followed by a horizontal divider.
 */
package com.fenraro.app.feature.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.fenraro.app.core.model.Workspace

class WorkspaceListItem(
    private val items: List<Workspace>,
    private val onSelect: (Workspace) -> Unit,
){
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int
    ) {
        val it: Workspace = items[p2]
        // Keyed on onSelect and the workspace, so the row receives the same lambda, which passes
        // this workspace to onSelect, across recompositions.
        val onDelete: (() -> Unit) = remember(onSelect, it) { { onSelect(it) } }
        WorkspaceRow(it, false, 44.dp, onDelete)
        HorizontalDivider()
    }
}
