package com.fenraro.app.app

import com.fenraro.app.core.auth.SessionState
import kotlinx.coroutines.flow.FlowCollector

/** rebinds the theme manager to the signed-in user. */
internal class ThemeAccountCollector(
    private val container: AppContainer,
) : FlowCollector<SessionState> {
    /**
     * Repeated LoggedIn emissions for the same user call onAccount again; nothing here drops
     * duplicates.
     */
    override suspend fun emit(value: SessionState) {
        // Only LoggedIn states rebind; logging out leaves the theme manager on the previous
        // account.
        if (value is SessionState.LoggedIn) container.themeManager.onAccount(value.user.id)
    }
}
