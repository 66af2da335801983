/*
 * STAND-IN: LiveKit's media server and the device's WebRTC cannot run here. This is a plain
 * replacement with no media engine: a [StandInMedia] "server" in this process keeps the rooms and
 * the tokens the stand-in backend grants, and [StandInCallRoom] is the app's `CallRoom` over it.
 * It connects with a granted token, lists the room's participants in this process, keeps the mic,
 * camera and screen-share flags (no audio or video flows) and hands data packets to the room's
 * other participants. It is built for the tests only and handed to `HuddleManager` as its room
 * factory (in the app, `AppContainer`'s `huddleManagerFactory`).
 */
package com.fenraro.stub

import android.content.Intent
import com.fenraro.app.feature.huddle.AudioRoute
import com.fenraro.app.feature.huddle.CallParticipant
import com.fenraro.app.feature.huddle.CallRoom
import com.fenraro.app.feature.huddle.CallRoomEvent
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** The media side of the stand-in: rooms by name and the tokens granted for them. */
class StandInMedia {
    class Grant(val room: String, val identity: String, val name: String, val metadata: String)

    private val grants = HashMap<String, Grant>()
    internal val rooms = HashMap<String, CopyOnWriteArrayList<StandInCallRoom>>()

    /** A one-room token for [identity], as the backend mints it. */
    @Synchronized fun grant(room: String, identity: String, name: String, metadata: String): String =
        UUID.randomUUID().toString().also { grants[it] = Grant(room, identity, name, metadata) }

    @Synchronized internal fun redeem(token: String): Grant = grants[token] ?: throw IllegalStateException("invalid token")

    /** The identities in [room] now. */
    @Synchronized fun participants(room: String): List<String> = rooms[room].orEmpty().map { it.localIdentity!! }

    @Synchronized internal fun join(room: String, member: StandInCallRoom) {
        rooms.getOrPut(room) { CopyOnWriteArrayList() } += member
        others(room, member).forEach { it.emit(CallRoomEvent.ParticipantsChanged) }
    }

    @Synchronized internal fun leave(room: String, member: StandInCallRoom) {
        rooms[room]?.remove(member)
        others(room, member).forEach { it.emit(CallRoomEvent.ParticipantsChanged) }
    }

    @Synchronized internal fun others(room: String, member: StandInCallRoom) = rooms[room].orEmpty().filter { it !== member }

    @Synchronized internal fun members(room: String): List<StandInCallRoom> = rooms[room].orEmpty().toList()
}

class StandInCallRoom(private val media: StandInMedia) : CallRoom {
    private var grant: StandInMedia.Grant? = null
    private val _events = MutableSharedFlow<CallRoomEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: Flow<CallRoomEvent> = _events

    internal fun emit(event: CallRoomEvent) { _events.tryEmit(event) }

    /**
     * The url is ignored and the room comes from the token's grant alone; LiveKit's connect dials
     * the server at that url.
     */
    override suspend fun connect(url: String, token: String) {
        val g = media.redeem(token)
        grant = g
        media.join(g.room, this)
    }

    override fun disconnect() {
        val g = grant ?: return
        grant = null
        media.leave(g.room, this)
    }

    override val isConnected: Boolean get() = grant != null

    override var micEnabled = false
        private set
    override var cameraEnabled = false
        private set
    override var screenShareEnabled = false
        private set
    /** Which camera is in use, flipped by [switchCamera]. */
    var frontCamera = true
        private set

    private fun changed() = grant?.let { g -> media.members(g.room).forEach { it.emit(CallRoomEvent.ParticipantsChanged) } }

    override suspend fun setMicrophone(enabled: Boolean) { check(isConnected); micEnabled = enabled; changed() }
    override suspend fun setCamera(enabled: Boolean) { check(isConnected); cameraEnabled = enabled; changed() }
    override suspend fun switchCamera() { check(cameraEnabled) { "camera is off" }; frontCamera = !frontCamera }
    override suspend fun setScreenShare(enabled: Boolean, permissionData: Intent?) {
        check(isConnected)
        if (enabled) requireNotNull(permissionData)
        screenShareEnabled = enabled
        changed()
    }

    override val audioRoutes: List<AudioRoute> = listOf(AudioRoute(AudioRoute.Kind.EARPIECE, "Earpiece"), AudioRoute(AudioRoute.Kind.SPEAKER, "Speakerphone"))
    override var selectedAudioRoute: AudioRoute? = audioRoutes.first()
        private set
    override fun selectAudioRoute(route: AudioRoute) {
        if (route in audioRoutes) { selectedAudioRoute = route; emit(CallRoomEvent.AudioRoutesChanged) }
    }

    override fun participants(): List<CallParticipant> {
        val g = grant ?: return emptyList()
        val all = media.members(g.room)
        return all.filter { it === this }.map { it.snapshot(true) } + all.filter { it !== this }.map { it.snapshot(false) }.sortedBy { it.id }
    }

    private fun snapshot(isLocal: Boolean) = CallParticipant(
        id = localIdentity ?: "local", name = grant?.name ?: "Participant", isLocal = isLocal,
        micEnabled = micEnabled, hasCamera = cameraEnabled, hasScreen = screenShareEnabled,
    )

    override fun initRenderer(view: Any) {}

    override val roomName: String? get() = grant?.room
    override val serverUrl: String? get() = null
    override val localIdentity: String? get() = grant?.identity
    override val localMetadata: String? get() = grant?.metadata

    override suspend fun publishData(payload: ByteArray) {
        val g = grant ?: throw IllegalStateException("not connected")
        media.others(g.room, this).forEach { it.emit(CallRoomEvent.Data(payload, g.identity, g.name)) }
    }
}
