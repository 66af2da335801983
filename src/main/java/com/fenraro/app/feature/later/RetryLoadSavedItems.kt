/*
 * Suspend retry action; like RefreshSavedItems, it calls fetchItems on the given model.
 */
package com.fenraro.app.feature.later

internal class RetryLoadSavedItems : suspend (LaterViewModel) -> Unit {
    override suspend fun invoke(model: LaterViewModel) {
        model.fetchItems()
    }
}
