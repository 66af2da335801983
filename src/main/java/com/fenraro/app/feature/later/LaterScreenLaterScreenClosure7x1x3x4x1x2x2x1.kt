package com.fenraro.app.feature.later

internal class LaterScreenLaterScreenClosure7x1x3x4x1x2x2x1(
    private val vm: LaterViewModel,
    private val item: SavedItem,
) : () -> Unit {
    override fun invoke() {
        // Marks this item completed; the update runs inside vm.launch.
        vm.launch { updateStatus(item.id, SavedStatus.COMPLETED) }
    }
}
