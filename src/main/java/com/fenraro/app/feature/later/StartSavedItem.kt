/*
 * Zero-argument callback that launches a view-model coroutine setting the captured item's status
 * to IN_PROGRESS.
 */
package com.fenraro.app.feature.later

internal class StartSavedItem(
    private val vm: LaterViewModel,
    private val item: SavedItem,
) : () -> Unit {
    override fun invoke() {
        vm.launch { updateStatus(item.id, SavedStatus.IN_PROGRESS) }
    }
}
