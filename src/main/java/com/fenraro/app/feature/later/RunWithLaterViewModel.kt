package com.fenraro.app.feature.later

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that runs [block] against the given view model.
 */
internal class RunWithLaterViewModel(
    private val block: suspend (LaterViewModel) -> Unit,
    private val model: LaterViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; block only receives the view model.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        block(model)
    }
}
