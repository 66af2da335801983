/*
 * Wraps a LiveKit room behind the CallRoom interface and turns its state into plain snapshots and
 * events. Construction turns LiveKit logging off, creates the room and sets the audio device
 * priority, in that order. Media toggles throw when LiveKit reports failure. participants() builds
 * a fresh list of CallParticipant values on each call. The events flow merges mapped room events
 * with audio-device change signals. disconnect() is guarded by the leaving flag, so the room is
 * disconnected and released at most once.
 */
package com.fenraro.app.feature.huddle

import android.content.Context
import android.content.Intent

import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.merge

/**
 * LiveKit-backed [CallRoom]. Room events are mapped into [CallRoomEvent]s
 * and merged with audio-route changes.
 */
class LiveKitCallRoom(context: Context) : CallRoom {

    /**
     * Runs before the room property below is initialised, because Kotlin runs initialisers in
     * declaration order, so the logging level is already set when LiveKit.create runs.
     */
    init {
        // Quiet LiveKit's verbose logs.
        io.livekit.android.LiveKit.loggingLevel = io.livekit.android.util.LoggingLevel.OFF
    }

    /**
     * Takes the application context, so the room does not hold on to an Activity.
     */
    private val room: Room = LiveKit.create(context.applicationContext, RoomOptions(adaptiveStream = true, dynacast = true))

    /**
     * A getter, not a stored value, so it reads the room's handler each time; null means no audio
     * routing is available, and every audio member then does nothing or returns empty.
     */
    private val audio: AudioSwitchHandler?
        get() = room.audioSwitchHandler

    /**
     * Must stay below the room property, because audio reads room, which would still be null if
     * this block ran earlier; the list order makes Bluetooth preferred over wired, then speaker,
     * then earpiece.
     */
    init {
        // AudioSwitch device priority.
        audio?.preferredDeviceList = listOf(
            com.twilio.audioswitch.AudioDevice.BluetoothHeadset::class.java,
            com.twilio.audioswitch.AudioDevice.WiredHeadset::class.java,
            com.twilio.audioswitch.AudioDevice.Speakerphone::class.java,
            com.twilio.audioswitch.AudioDevice.Earpiece::class.java,
        )
    }

    override fun disconnect() {
        // Guard against re-entered teardown: first call wins.
        if (leaving) return
        // Set before the LiveKit calls, so a call that re-enters during teardown returns at the
        // guard; release() follows disconnect() and frees the room's resources.
        leaving = true
        room.disconnect()
        room.release()
    }

    @Volatile internal var leaving = false

    override suspend fun connect(url: String, token: String) {
        room.connect(url, token)
    }

    override suspend fun setMicrophone(enabled: Boolean) {
        // Throw on a failed toggle so callers don't mistake it for success.
        val ok = room.localParticipant.setMicrophoneEnabled(enabled)
        if (!ok) throw IllegalStateException("microphone not ${if (enabled) "published" else "stopped"}")
    }

    override suspend fun setCamera(enabled: Boolean) {
        // Same failure rule as the microphone: a false result becomes IllegalStateException.
        val ok = room.localParticipant.setCameraEnabled(enabled)
        if (!ok) throw IllegalStateException("camera not ${if (enabled) "published" else "stopped"}")
    }

    override suspend fun switchCamera() {
        // Flips BACK to FRONT and any other position to BACK; a missing publication or a non-local
        // track gives a null track, so the ?: branch throws.
        val publication = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
        val track = publication?.track as? LocalVideoTrack
        track?.switchCamera(
            position = if (track.options.position == CameraPosition.BACK) CameraPosition.FRONT
            else CameraPosition.BACK,
        ) ?: throw IllegalStateException("camera is off")
    }

    override suspend fun setScreenShare(enabled: Boolean, permissionData: Intent?) {
        val ok = if (enabled) {
            // Enabling requires the screen-capture permission Intent; a null one throws
            // IllegalArgumentException here, while disabling ignores it.
            room.localParticipant.setScreenShareEnabled(true, ScreenCaptureParams(requireNotNull(permissionData)))
        } else {
            room.localParticipant.setScreenShareEnabled(false)
        }
        if (!ok) throw IllegalStateException("screen share not changed")
    }

    override suspend fun publishData(payload: ByteArray) {
        // getOrThrow rethrows the failure held in the returned Result, so a failed reliable send
        // reaches the caller as an exception.
        room.localParticipant.publishData(payload, DataPublishReliability.RELIABLE).getOrThrow()
    }

    override val isConnected: Boolean get() = room.state == Room.State.CONNECTED
    override val micEnabled: Boolean get() = room.localParticipant.isMicrophoneEnabled
    override val cameraEnabled: Boolean get() = room.localParticipant.isCameraEnabled
    override val screenShareEnabled: Boolean get() = room.localParticipant.isScreenShareEnabled
    override val localIdentity: String? get() = room.localParticipant.identity?.value
    override val localMetadata: String? get() = room.localParticipant.metadata
    override val roomName: String? get() = room.name

    /**
     * The local participant is always first; remotes are sorted by id so the order stays stable
     * between calls, e.g. ids "b","a" give [local, a, b].
     */
    override fun participants(): List<CallParticipant> {
        val local = snapshot(room.localParticipant, isLocal = true)
        val remotes = room.remoteParticipants.values.map { snapshot(it, isLocal = false) }
            .sortedBy { it.id }
        return listOf(local) + remotes
    }

    private fun snapshot(p: Participant, isLocal: Boolean): CallParticipant {
        // A track is live unless its publication is muted.
        fun trackOf(source: Track.Source): VideoTrack? {
            val pub = p.getTrackPublication(source)
            // A muted or missing publication counts as having no video, so the UI never gets a
            // track it should hide.
            if (pub == null || pub.muted) return null
            return pub.track as? VideoTrack
        }
        // Intrinsic video size from the publication's reported dimensions;
        // null when unknown or not positive.
        fun sizeOf(source: Track.Source): VideoSize? {
            val dims = p.getTrackPublication(source)?.dimensions ?: return null
            // Both sides must be positive: 1280x720 gives VideoSize(1280, 720), while 0x720 gives
            // null.
            return if (dims.width > 0 && dims.height > 0) {
                VideoSize(dims.width, dims.height)
            } else {
                null
            }
        }
        // Sizes are only looked up for tracks that are live, so a muted camera has both camera and
        // cameraSize null.
        val cam = trackOf(Track.Source.CAMERA)
        val screen = trackOf(Track.Source.SCREEN_SHARE)
        return CallParticipant(
            // Fall back so a not-yet-known local identity/name never renders literally "null".
            id = p.identity?.value ?: if (isLocal) "local" else "unknown",
            name = p.name?.takeIf { it.isNotBlank() } ?: "Participant",
            isLocal = isLocal,
            isSpeaking = p.isSpeaking,
            micEnabled = p.isMicrophoneEnabled,
            isAgent = p.kind == Participant.Kind.AGENT,
            // Only POOR / LOST count as a poor connection.
            poorConnection = p.connectionQuality == ConnectionQuality.POOR ||
                p.connectionQuality == ConnectionQuality.LOST,
            camera = cam,
            screen = screen,
            cameraSize = if (cam != null) sizeOf(Track.Source.CAMERA) else null,
            screenSize = if (screen != null) sizeOf(Track.Source.SCREEN_SHARE) else null,
        )
    }

    /**
     * Returns an empty list when there is no audio handler.
     */
    override val audioRoutes: List<AudioRoute>
        get() = audio?.availableAudioDevices.orEmpty().map { it.toRoute() }

    override val selectedAudioRoute: AudioRoute?
        get() = audio?.selectedAudioDevice?.toRoute()

    override fun selectAudioRoute(route: AudioRoute) {
        // A route is matched by comparing mapped AudioRoute values; a route that matches no
        // current device is ignored without an error.
        val handler = audio ?: return
        handler.availableAudioDevices.firstOrNull { it.toRoute() == route }
            ?.let { handler.selectDevice(it) }
    }

    /**
     * Any AudioSwitch device type not listed maps to OTHER, keeping the device's own name.
     */
    private fun com.twilio.audioswitch.AudioDevice.toRoute(): AudioRoute {
        val kind = when (this) {
            is com.twilio.audioswitch.AudioDevice.Speakerphone -> AudioRoute.Kind.SPEAKER
            is com.twilio.audioswitch.AudioDevice.Earpiece -> AudioRoute.Kind.EARPIECE
            is com.twilio.audioswitch.AudioDevice.WiredHeadset -> AudioRoute.Kind.WIRED
            is com.twilio.audioswitch.AudioDevice.BluetoothHeadset -> AudioRoute.Kind.BLUETOOTH
            else -> AudioRoute.Kind.OTHER
        }
        return AudioRoute(kind, name)
    }

    override fun initRenderer(view: Any) {
        // Views of any other type are ignored without an error.
        if (view is io.livekit.android.renderer.TextureViewRenderer) room.initVideoRenderer(view)
    }

    /**
     * Always null here; the URL passed to connect is not kept.
     */
    override val serverUrl: String? get() = null

    private val roomEvents: Flow<CallRoomEvent> =
        MappedRoomEvents(room.events.events, this)

    /**
     * Cold flow: each collector registers its own listener, which is removed when the collection
     * ends; the device lists are dropped and only a change signal is sent.
     */
    private val audioEvents: Flow<CallRoomEvent> = callbackFlow {
        val listener: (List<com.twilio.audioswitch.AudioDevice>, com.twilio.audioswitch.AudioDevice?) -> Unit =
            { _, _ -> trySend(CallRoomEvent.AudioRoutesChanged) }
        audio?.registerAudioDeviceChangeListener(listener)
        awaitClose { audio?.unregisterAudioDeviceChangeListener(listener) }
    }

    /**
     * merge collects both flows at the same time, so room and audio events interleave in the order
     * they arrive.
     */
    override val events: Flow<CallRoomEvent> = merge(roomEvents, audioEvents)
}
