/*
 * Loads the detail of board id in workspaceId through the view model when invoked.
 */
package com.fenraro.app.feature.board

internal class OpenBoardDetail(
    private val workspaceId: String,
    private val id: String,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(vm: BoardViewModel) {
        vm.fetchBoardDetail(workspaceId, id)
    }
}
