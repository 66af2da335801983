package com.fenraro.app.feature.sidebar

/**
 * No-op default for the `onCreated` callback of [CreateAgentViewModel].
 */
internal class NoOpOnCreated : suspend () -> Unit {
    /**
     * Does nothing, so a caller that omits a callback gets no side effect after creation.
     */
    override suspend fun invoke() {}
}
