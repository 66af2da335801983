package com.fenraro.app.app

import com.fenraro.app.core.auth.SessionState
import kotlinx.coroutines.flow.FlowCollector

/** reduces the sessionstate to the signed-in user's id. */
class SessionUserIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<SessionState> {
    /**
     * Any state other than LoggedIn emits null downstream, so logout clears the id.
     */
    override suspend fun emit(value: SessionState) =
        downstream.emit((value as? SessionState.LoggedIn)?.user?.id)
}
