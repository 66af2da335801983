/*
 * Fetches the boards of workspaceId again through the view model when invoked.
 */
package com.fenraro.app.feature.board

internal class RetryFetchBoards(
    private val workspaceId: String,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(vm: BoardViewModel) {
        vm.fetchBoards(workspaceId)
    }
}
