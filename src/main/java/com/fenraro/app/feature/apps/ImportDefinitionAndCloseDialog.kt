package com.fenraro.app.feature.apps

import androidx.compose.runtime.MutableState

/**
 * Suspending import action for a definition from the given repo string.
 */
internal class ImportDefinitionAndCloseDialog(
    private val repo: String,
    private val importOpen: MutableState<Boolean>,
) : suspend (AppsViewModel) -> Unit {
    /**
     * A false result leaves importOpen unchanged, so the dialog stays open.
     */
    override suspend fun invoke(model: AppsViewModel) {
        // Close the import dialog only when the import succeeded
        if (model.importDefinition(repo)) importOpen.value = false
    }
}
