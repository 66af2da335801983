package com.fenraro.app.feature.board

/** Selects the captured priority. */
class BoardScreenPriorityChipsClosure1x1x1x1x1(
    private val onSelect: (TaskPriority?) -> Unit,
    private val priority: TaskPriority,
) : () -> Unit {
    override fun invoke() {
        onSelect(priority)
    }
}
