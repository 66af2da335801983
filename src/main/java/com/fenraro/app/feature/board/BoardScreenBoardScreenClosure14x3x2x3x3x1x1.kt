package com.fenraro.app.feature.board

/**
 * Reloads the board list for the captured workspace.
 */
internal class BoardScreenBoardScreenClosure14x3x2x3x3x1x1(
    private val workspaceId: String,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(vm: BoardViewModel) {
        vm.fetchBoards(workspaceId)
    }
}
