package com.fenraro.app.feature.shell

import com.fenraro.app.feature.workspace.WorkspaceListViewModel

/**
 * Side-effect action: refresh the workspace list.
 */
private class WorkspaceRefreshAction(
    private val vm: WorkspaceListViewModel,
) : () -> Unit {
    /**
     * Holds the view model so the shell can pass a plain () -> Unit that refreshes the workspace
     * list.
     */
    override fun invoke() = vm.refresh()
}
