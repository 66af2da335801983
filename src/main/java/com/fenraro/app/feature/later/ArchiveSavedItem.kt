/*
 * Zero-argument callback that launches a view-model coroutine setting the captured item's status
 * to ARCHIVED.
 */
package com.fenraro.app.feature.later

internal class ArchiveSavedItem(
    private val vm: LaterViewModel,
    private val item: SavedItem,
) : () -> Unit {
    override fun invoke() {
        vm.launch { updateStatus(item.id, SavedStatus.ARCHIVED) }
    }
}
