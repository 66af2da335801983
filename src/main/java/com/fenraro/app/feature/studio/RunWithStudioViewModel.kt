package com.fenraro.app.feature.studio

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that runs `block` with the view model as its receiver. */
internal class RunWithStudioViewModel(
    private val block: suspend StudioViewModel.() -> Unit,
    private val model: StudioViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; block runs with the view model as receiver, not the scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures and cancellation from block reach the caller unchanged.
        block(model)
    }
}
