/*
 * Draws one saved item at a list index, followed by an inset divider. The row's callbacks are
 * action objects built from the view model and feature context, and each is remembered.
 */
package com.fenraro.app.feature.later

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenraro.app.feature.registry.FeatureContext

class SavedItemListRow(
    private val items: List<SavedItem>,
    private val context: FeatureContext,
    private val vm: LaterViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or this lookup throws.
        val item = items[index]
        // Each handler is rebuilt only when its keys change, so recomposition reuses it.
        val onOpen = remember(context, item) { OpenSavedItemConversation(context, item) }
        val onComplete = remember(vm, item) { CompleteSavedItem(vm, item) }
        val onReopen = remember(vm, item) { StartSavedItem(vm, item) }
        val onArchive = remember(vm, item) { ArchiveSavedItem(vm, item) }
        val onDelete = remember(vm, item) { DeleteSavedItem(vm, item) }
        // Completing is wired to onStart, archiving to onRemove and deleting to onUnsave.
        SavedItemRow(item, onOpen, onUnsave = onDelete, onReopen = onReopen, onStart = onComplete, onRemove = onArchive)
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
    }
}
