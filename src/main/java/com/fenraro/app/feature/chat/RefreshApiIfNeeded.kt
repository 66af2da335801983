/*
 * Suspend action that calls refreshIfNeeded on the container's API client and does nothing else.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.app.AppContainer

internal class RefreshApiIfNeeded(
    private val container: AppContainer,
) : suspend () -> Unit {
    override suspend fun invoke() {
        container.apiClient.refreshIfNeeded()
    }
}
