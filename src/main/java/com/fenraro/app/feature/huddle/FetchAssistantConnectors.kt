package com.fenraro.app.feature.huddle

import kotlinx.coroutines.CoroutineScope

// Loads the assistant's connectors when the call content is shown.
internal class FetchAssistantConnectors(
    private val manager: HuddleManager,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; the fetch runs in the caller's coroutine and suspends it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures from fetchConnectors propagate to the caller, since nothing here catches them.
        manager.assistant.fetchConnectors()
    }
}
