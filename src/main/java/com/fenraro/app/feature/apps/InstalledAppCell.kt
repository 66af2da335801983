/*
 * Renders the installed app at a grid index as a card, with its catalog entry from state and a
 * remembered open handler.
 */
package com.fenraro.app.feature.apps

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Grid cell for an installed app. */
class InstalledAppCell(
    private val items: List<HostedApp>,
    private val state: AppsState,
    private val onOpen: (HostedApp) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val app = items[index]
        val entry = state.catalogEntry(app.appType)
        // Rebuilt only when the callback or the app changes, not on every recomposition.
        val onClick = remember(onOpen, app) { AppOpenAction(onOpen, app) }
        InstalledAppCard(app = app, entry = entry, onClick = onClick)
    }
}
