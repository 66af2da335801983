/*
 * Lets a flow of socket events be collected directly into the huddle manager, passing each event
 * to it as it arrives.
 */
package com.fenraro.app.feature.huddle

import com.fenraro.app.core.realtime.SocketEvent
import kotlinx.coroutines.flow.FlowCollector

/** Forwards every realtime socket event to [HuddleManager.handleSocketEvent]. */
internal class ForwardHuddleSocketEvents(
    private val manager: HuddleManager,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // emit returns only once the handler has returned, so the upstream flow waits and events
        // are handled one at a time, in order.
        manager.handleSocketEvent(value)
    }
}
