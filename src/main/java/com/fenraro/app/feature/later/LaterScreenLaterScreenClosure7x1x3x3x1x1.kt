package com.fenraro.app.feature.later

/**
 * Suspending action that also reloads items through the model's fetchItems.
 */
internal class LaterScreenLaterScreenClosure7x1x3x3x1x1 : suspend (LaterViewModel) -> Unit {
    override suspend fun invoke(model: LaterViewModel) {
        model.fetchItems()
    }
}
