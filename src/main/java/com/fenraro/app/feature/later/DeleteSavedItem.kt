/*
 * Zero-argument callback that launches a view-model coroutine deleting the captured item by its
 * id.
 */
package com.fenraro.app.feature.later

internal class DeleteSavedItem(
    private val vm: LaterViewModel,
    private val item: SavedItem,
) : () -> Unit {
    override fun invoke() {
        vm.launch { deleteItem(item.id) }
    }
}
