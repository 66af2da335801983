package com.fenraro.app.feature.huddle

import com.fenraro.app.core.network.nzeroJson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The join's suspending body: requests a LiveKit token, connects a fresh room,
 * turns on the mic (and optionally the camera) and announces the huddle.
 * Every failure path clears `connecting` and reports the error.
 */
internal class JoinHuddleRoom(
    private val roomName: String,
    private val displayName: String,
    private val channelId: String,
    private val withVideo: Boolean,
    private val manager: HuddleManager,
    private val generation: Int,
    private val channelLabel: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // A newer join has taken over from this one.
        fun stale(): Boolean = generation != manager.joinGeneration

        // The room we created for THIS join, tracked locally so an abort can tear down
        // exactly it — never a room a later join has already started (two concurrent calls).
        var ownedRoom: CallRoom? = null

        fun abandon() {
            // Before a room exists ownedRoom is null; the identity check then matches only if the
            // shared room is already null, so no other join's room is touched.
            ownedRoom?.disconnect()
            // Identity check: only clear the shared room if it is still ours, leaving a room a
            // newer join installed untouched.
            if (manager.room === ownedRoom) manager.room = null
        }

        try {
            val body = nzeroJson.encodeToJsonElement(
                LiveKitTokenRequest.serializer(),
                LiveKitTokenRequest(roomName, displayName, channelId, withVideo),
            )
            val token = manager.api.request(
                "POST", "/realtime/livekit/token",
                LiveKitTokenResponse.serializer(),
                body,
            )
            // A newer join took over while the token was in flight; nothing has been created yet,
            // so returning is enough.
            if (stale()) return
            // Checked before any service starts or room is created, so a rejected URL leaves
            // nothing to tear down.
            if (!manager.isAllowedMediaUrl(token.url)) throw HuddleManager.UntrustedServerException()

            // Started before the room exists; the failure handler below stops it again.
            manager.startCallService()
            val roomInstance = manager.roomFactory()
            // Recorded before connect so a failure or cancellation during connect still
            // disconnects this room.
            ownedRoom = roomInstance
            manager.room = roomInstance
            // Only one room's events are collected at a time; the previous collector would
            // otherwise keep feeding a dead room.
            manager.roomEventsJob?.cancel()
            // Collection starts before connect and runs in manager.scope, so it outlives this
            // join's coroutine and sees events raised while connecting.
            manager.roomEventsJob = manager.scope.launch {
                roomInstance.events.collect { manager.onRoomEvent(roomInstance, it) }
            }
            // The session id is published before connect; the call screen keys its connector load
            // on it.
            manager._state.update { it.copy(sessionId = token.sessionId) }

            roomInstance.connect(token.url, token.token)
            // Each suspension point can let a newer join start, so staleness is rechecked after
            // every one.
            if (stale()) {
                abandon()
                return
            }
            manager.readLocalIdentity(roomInstance)
            roomInstance.setMicrophone(true)
            if (stale()) {
                abandon()
                return
            }

            // A camera failure doesn't fail the join; the call continues audio-only.
            var cameraNotice: String? = null
            if (withVideo) {
                try {
                    roomInstance.setCamera(true)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    cameraNotice = "Couldn't turn on your camera. Joined with audio only."
                }
                if (stale()) {
                    abandon()
                    return
                }
            }

            // Conversation history is keyed by this session, so it is reset only once the join has
            // fully succeeded.
            manager.conversation.reset(token.sessionId)
            manager.assistant.reset()
            // The call's running time counts from this moment.
            manager._state.update {
                it.copy(
                    isConnecting = false,
                    isConnected = true,
                    controlError = cameraNotice,
                    connectedAtMillis = manager.now(),
                )
            }
            manager.refresh(roomInstance)
            // channel_id is sent both at the top level and inside data.
            manager.realtime.push(
                "huddle.started",
                buildJsonObject {
                    put("channel_id", channelId)
                    put(
                        "data", buildJsonObject {
                            put("channel_id", channelId)
                            put("room_name", roomName)
                            put("display_name", displayName)
                            put("channel_label", channelLabel)
                            put("with_video", withVideo)
                        },
                    )
                },
            )
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown after teardown so the caller's scope still sees it; the
            // error state is left to whoever cancelled.
            abandon() // tear down even if this coroutine was cancelled mid-join
            throw cancellation
        } catch (error: Exception) {
            abandon()
            // A newer join owns the shared state now, so this failure must not cancel its event
            // job, stop its call service or overwrite its error.
            if (stale()) return
            manager.roomEventsJob?.cancel()
            manager.stopCallService()
            manager._state.update {
                it.copy(isConnecting = false, connectionError = manager.joinErrorMessage(error))
            }
        }
    }
}
