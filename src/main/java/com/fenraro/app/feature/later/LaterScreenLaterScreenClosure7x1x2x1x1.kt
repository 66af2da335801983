package com.fenraro.app.feature.later

/**
 * Suspending action that reloads the saved items from the model.
 */
internal class LaterScreenLaterScreenClosure7x1x2x1x1 : suspend (LaterViewModel) -> Unit {
    override suspend fun invoke(model: LaterViewModel) {
        model.fetchItems()
    }
}
