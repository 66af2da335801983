/*
 * Translates each LiveKit room event into at most one call event and passes it downstream.
 * Reconnect states pass through unchanged, data messages keep their payload and sender, and many
 * participant and track changes collapse into one ParticipantsChanged signal.
 */
package com.fenraro.app.feature.huddle

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

/** Folds the broad LiveKit event stream into the few semantic events we care about. */
class MappedRoomEventsCollector(
    private val collector: FlowCollector<CallRoomEvent>,
    private val room: LiveKitCallRoom,
) : FlowCollector<RoomEvent> {
    /**
     * Upstream collection waits on this suspending call, so a slow downstream collector holds back
     * the LiveKit events that follow.
     */
    override suspend fun emit(value: RoomEvent) {
        // When the when gives null, nothing is emitted: this covers unlisted events and a
        // Disconnected that arrives while room.leaving is true. Data events with a null
        // participant carry a null identity and name.
        when (value) {
            is RoomEvent.Reconnecting -> CallRoomEvent.Reconnecting
            is RoomEvent.Reconnected -> CallRoomEvent.Reconnected
            // A disconnect we initiated ourselves is not reported
            is RoomEvent.Disconnected -> if (!room.leaving) CallRoomEvent.Disconnected(value.reason.name) else null
            is RoomEvent.DataReceived ->
                CallRoomEvent.Data(value.data, value.participant?.identity?.value, value.participant?.name)
            is RoomEvent.ParticipantConnected -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.ParticipantDisconnected -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.TrackSubscribed -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.TrackUnsubscribed -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.TrackPublished -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.TrackUnpublished -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.TrackMuted -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.TrackUnmuted -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.ActiveSpeakersChanged -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.ConnectionQualityChanged -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.ParticipantNameChanged -> CallRoomEvent.ParticipantsChanged
            is RoomEvent.LocalTrackSubscribed -> CallRoomEvent.ParticipantsChanged
            else -> null
        }?.let { collector.emit(it) }
    }
}
