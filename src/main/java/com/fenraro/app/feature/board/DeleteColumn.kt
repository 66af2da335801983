/*
 * Deletes the given column by its id through the view model when invoked.
 */
package com.fenraro.app.feature.board

internal class DeleteColumn(
    private val column: BoardColumn,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(vm: BoardViewModel) {
        vm.deleteColumn(column.id)
    }
}
