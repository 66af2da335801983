/*
 * Wraps a chosen priority and the selection callback into a no-argument action that passes that
 * priority on.
 */
package com.fenraro.app.feature.board

/** Selects the captured priority. */
class SelectPriority(
    private val onSelect: (TaskPriority?) -> Unit,
    private val priority: TaskPriority,
) : () -> Unit {
    override fun invoke() {
        onSelect(priority)
    }
}
