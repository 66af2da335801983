package com.fenraro.app.feature.huddle

import android.content.Intent
import io.livekit.android.room.track.TrackException
import kotlinx.coroutines.flow.Flow

/**
 * The call-UI-facing seam over a LiveKit room.
 */
interface CallRoom {
    /**
     * Connect to [url] with [token]. Connection events surface on [events].
     */
    suspend fun connect(
        url: String,
        token: String,
    )

    /**
     * Ends the call session; [isConnected] is false afterwards.
     */
    fun disconnect()

    val isConnected: Boolean

    /** Local device media. The UI toggles these; the room publishes /
     * stops accordingly. State is exposed so controls render live. */
    @Throws(TrackException.PublishException::class)
    suspend fun setMicrophone(enabled: Boolean)

    /**
     * Can fail with a publish exception, like the microphone, so callers must handle it and keep
     * the toggle state consistent.
     */
    @Throws(TrackException.PublishException::class)
    suspend fun setCamera(enabled: Boolean)

    /**
     * Switches between device cameras; only meaningful while the camera is enabled.
     */
    suspend fun switchCamera()

    /** Starts/stops screen share. [permissionData] is the screen-capture
     * consent result. */
    @Throws(TrackException.PublishException::class)
    suspend fun setScreenShare(enabled: Boolean, permissionData: Intent?)
    /**
     * Current local media states that the controls read. After a failed setter these reflect what
     * is actually published.
     */
    val micEnabled: Boolean
    val cameraEnabled: Boolean
    val screenShareEnabled: Boolean

    /** The audio output routes the user can pick between. */
    val audioRoutes: List<AudioRoute>

    /** The route this call's audio currently uses. */
    val selectedAudioRoute: AudioRoute?

    /** Routes this call's audio to [route]. */
    fun selectAudioRoute(route: AudioRoute)

    /**
     * LiveKit participants in the room. Best-effort snapshot; the call view
     * re-reads on room events.
     */
    fun participants(): List<CallParticipant>

    /** Prepares [view] for rendering the room's video. */
    fun initRenderer(view: Any)

    /** Room/track/connection state, pushed as events occur. */
    val events: Flow<CallRoomEvent>

    /** The LiveKit room name. */
    val roomName: String?

    /** The LiveKit server URL. */
    val serverUrl: String?

    /** This client's LiveKit identity. */
    val localIdentity: String?

    /** The local participant's metadata. */
    val localMetadata: String?

    /** Publishes an opaque data payload on the room. */
    suspend fun publishData(payload: ByteArray)
}

/* Is the call effectively over? True when nobody else (or only agents / the local participant)
 * remains. Empty is trivially "over" too. */
fun isLastPersonInCall(participants: List<CallParticipant>): Boolean =
    participants.all { it.isLocal || it.isAgent || it.id == "transcription-agent" }
