package com.fenraro.app.feature.later

/**
 * Suspending action run against the model; reverts the last completion.
 */
internal class LaterScreenLaterScreenClosure4x1x1 : suspend (LaterViewModel) -> Unit {
    override suspend fun invoke(model: LaterViewModel) {
        model.undoComplete()
    }
}
