/*
 * Suspend action that calls undoComplete on whichever view model it is given.
 */
package com.fenraro.app.feature.later

internal class UndoLastCompletion : suspend (LaterViewModel) -> Unit {
    override suspend fun invoke(model: LaterViewModel) {
        model.undoComplete()
    }
}
