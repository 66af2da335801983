package com.fenraro.app.feature.huddle

import io.livekit.android.room.track.VideoTrack

/**
 * One room participant as the call UI renders it. [hasCamera] and [hasScreen] default from the
 * tracks, but they can be set on their own, for example to show a camera tile before a track
 * arrives. [id] may carry a `:` suffix after the user id.
 */
data class CallParticipant(
    val id: String,
    val name: String,
    val isLocal: Boolean,
    val isSpeaking: Boolean = false,
    val micEnabled: Boolean = false,
    val isAgent: Boolean = false,
    val poorConnection: Boolean = false,
    val camera: VideoTrack? = null,
    val hasCamera: Boolean = camera != null,
    val screen: VideoTrack? = null,
    val hasScreen: Boolean = screen != null,
    val cameraSize: VideoSize? = null,
    val screenSize: VideoSize? = null,
) {
    /**
     * The user id part of [id]: the text before the first `:`, or the
     * whole id when it has no `:`.
     */
    val userId: String get() = id.substringBefore(':')
}
