/*
 * Exposes a LiveKit room event flow as call events; each collect runs the upstream once through a
 * new mapping collector.
 */
package com.fenraro.app.feature.huddle

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedRoomEvents(
    private val upstream: Flow<RoomEvent>,
    private val room: LiveKitCallRoom,
) : Flow<CallRoomEvent> {
    override suspend fun collect(collector: FlowCollector<CallRoomEvent>) {
        upstream.collect(MappedRoomEventsCollector(collector, room))
    }
}
