/*
 * A suspend callback that reloads the current workspace's apps and then clears the caller's
 * refreshing flag.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class RefreshApps(
    private val env: SidebarEnv,
    private val refreshing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        env.vm.fetchApps(env.workspace.id)
        // This line is skipped if fetchApps throws.
        refreshing.value = false
    }
}
