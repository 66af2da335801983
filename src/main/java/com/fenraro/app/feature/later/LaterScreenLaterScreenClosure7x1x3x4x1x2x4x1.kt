package com.fenraro.app.feature.later

internal class LaterScreenLaterScreenClosure7x1x3x4x1x2x4x1(
    private val vm: LaterViewModel,
    private val item: SavedItem,
) : () -> Unit {
    override fun invoke() {
        // Archives this item by id; the update runs inside vm.launch.
        vm.launch { updateStatus(item.id, SavedStatus.ARCHIVED) }
    }
}
