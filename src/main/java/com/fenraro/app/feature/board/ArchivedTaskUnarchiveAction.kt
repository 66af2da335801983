/*
 * When invoked, unarchives the captured task by its id through the view model.
 */
package com.fenraro.app.feature.board

internal class ArchivedTaskUnarchiveAction(
    private val vm: BoardViewModel,
    private val task: BoardTask,
) : () -> Unit {
    override fun invoke() {
        vm.launch { it.unarchiveTask(task.id) }
    }
}
