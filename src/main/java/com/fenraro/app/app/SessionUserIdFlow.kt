package com.fenraro.app.app

import com.fenraro.app.core.auth.SessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** maps session states to the signed-in user's id. */
class SessionUserIdFlow(
    private val source: Flow<SessionState>,
) : Flow<String?> {
    /**
     * Each collect starts a fresh collection of the source; nothing is shared or cached between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(SessionUserIdCollector(collector))
}
