/*
 * Adapts a suspend lambda with an AppsViewModel receiver into a function of CoroutineScope that
 * runs it on the stored model.
 */
package com.fenraro.app.feature.apps

import kotlinx.coroutines.CoroutineScope

internal class RunAppsViewModelBlock(
    private val block: suspend AppsViewModel.() -> Unit,
    private val model: AppsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs the block with model as its receiver, so its member calls reach that view model.
        block(model)
    }
}
