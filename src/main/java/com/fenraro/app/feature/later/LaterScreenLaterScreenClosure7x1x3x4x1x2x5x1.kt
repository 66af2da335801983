package com.fenraro.app.feature.later

internal class LaterScreenLaterScreenClosure7x1x3x4x1x2x5x1(
    private val vm: LaterViewModel,
    private val item: SavedItem,
) : () -> Unit {
    override fun invoke() {
        // Deletes the item by id; the call returns before deletion finishes.
        vm.launch { deleteItem(item.id) }
    }
}
