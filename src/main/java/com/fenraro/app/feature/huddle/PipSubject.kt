package com.fenraro.app.feature.huddle

/**
 * The participant whose tile the picture-in-picture window renders.
 * `showScreen` picks the screen-share slot over the camera slot.
 */
data class PipSubject(val participant: CallParticipant, val showScreen: Boolean) {
    /** Whether the selected slot (screen share or camera) has a feed to render. */
    val hasVideo: Boolean
        get() = if (showScreen) participant.hasScreen else participant.hasCamera
}
