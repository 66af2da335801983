/*
 * Suspend action that fetches the items again on whichever view model it is given.
 */
package com.fenraro.app.feature.later

internal class RefreshSavedItems : suspend (LaterViewModel) -> Unit {
    override suspend fun invoke(model: LaterViewModel) {
        model.fetchItems()
    }
}
