package com.fenraro.app.feature.apps

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Grid cell for a catalog entry that is not installed. */
class AvailableAppCell(
    private val items: List<AppCatalogEntry>,
) {
    /**
     * items must be the list whose size the grid was given, so every index resolves.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or this throws; the card needs only the catalog entry.
        val entry = items[index]
        AvailableAppCard(entry = entry)
    }
}
