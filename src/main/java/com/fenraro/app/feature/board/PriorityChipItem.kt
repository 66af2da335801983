/*
 * Draws the priority at one index of a lazy list as a filter chip. The chip is marked selected
 * when that priority equals the current selection, and its click runs a SelectPriority built from
 * the callback and that priority.
 */
package com.fenraro.app.feature.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PriorityChipItem(
    val items: List<TaskPriority>,
    val selected: TaskPriority?,
    val onSelect: (TaskPriority?) -> Unit,
) {
    // One filter chip per priority; the click handler is remembered per callback and priority.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val priority = items[index]
        // A null selection leaves every chip unselected.
        val isSelected = priority == selected
        FilterChip(
            selected = isSelected,
            onClick = remember(onSelect, priority) {
                SelectPriority(onSelect, priority)
            },
            label = { PriorityChipLabel(priority)() },
        )
    }
}
