/*
 * Decides how the call's picture-in-picture window behaves: whether it may be offered for the
 * current call state, which participant it shows, what aspect ratio and centered crop to use,
 * which buttons appear, and what command a button press turns into. The object keeps no mutable
 * state, so every answer depends only on the arguments. aspectRatio passes its result through
 * clamp, and a ratio can then be given to sourceRect to crop the stage.
 */
package com.fenraro.app.feature.huddle

/**
 * Pure decisions for the Android picture-in-picture call window.
 */
internal object HuddlePipPolicy {
    /**
     * MIN_RATIO and MAX_RATIO mirror each other (10:23 and 23:10), so clamp limits tall and wide
     * sources equally.
     */
    val MIN_RATIO = PipRatio(10, 23)
    val MAX_RATIO = PipRatio(23, 10)
    val SCREEN_FALLBACK = PipRatio(16, 9)
    val CAMERA_FALLBACK = PipRatio(16, 9)
    val PLACEHOLDER = PipRatio(1, 1)

    /**
     * Offered only for a joined channel that is connected, not still connecting, and has no error;
     * enterOnUserLeaveHint also depends on this check.
     */
    fun shouldOffer(state: HuddleState): Boolean =
        state.channelId != null &&
            state.isConnected &&
            !state.isConnecting &&
            state.connectionError == null

    /**
     * Prefer screen shares, then remote active speakers, then other remote participants.
     * Falls back to the local participant when nobody else is in the call.
     */
    fun pickSubject(
        participants: List<CallParticipant>,
        previousId: String?,
    ): PipSubject? {
        // Because local participants are filtered out here, the local participant is chosen only
        // when no remote participant exists.
        val remote = participants.filterNot { it.isLocal }
        // A remote screen share wins even over active speakers.
        remote.firstOrNull { it.hasScreen }?.let { return PipSubject(it, showScreen = true) }

        val speakers = remote.filter { it.isSpeaking }
        // While nobody speaks, previousId keeps the window on the participant it already shows.
        // Only after that does it fall back to a camera user who is not an agent.
        val subject = speakers.firstOrNull { it.hasCamera }
            ?: speakers.firstOrNull()
            ?: remote.firstOrNull { it.id == previousId }
            ?: remote.firstOrNull { it.hasCamera && !it.isAgent }
            ?: remote.firstOrNull { !it.isAgent }
            ?: remote.firstOrNull()
            ?: participants.firstOrNull { it.isLocal }
            ?: return null

        return PipSubject(subject, showScreen = false)
    }

    fun aspectRatio(subject: PipSubject?): PipRatio {
        if (subject == null || !subject.hasVideo) return PLACEHOLDER
        val source = when {
            subject.showScreen -> subject.participant.screenSize
                ?.let { PipRatio(it.width, it.height) } ?: SCREEN_FALLBACK
            else -> subject.participant.cameraSize?.let { PipRatio(it.width, it.height) } ?: CAMERA_FALLBACK
        }
        return clamp(source)
    }

    fun clamp(ratio: PipRatio): PipRatio = when {
        // Sizes that are zero or negative are caught first, so they never reach the value
        // comparisons below.
        ratio.width <= 0 || ratio.height <= 0 -> PLACEHOLDER
        ratio.value < MIN_RATIO.value -> MIN_RATIO
        ratio.value > MAX_RATIO.value -> MAX_RATIO
        else -> ratio
    }

    /** Centers the largest rectangle of [ratio] inside [stage]; null when there is nothing to crop. */
    fun sourceRect(stage: PipRect?, ratio: PipRatio): PipRect? {
        if (stage == null || stage.isEmpty) return null
        val source = ratio.value
        // With ratio.value 1.5 and a 1000x500 stage at the origin, 2.0 > 1.5 gives w=750 and
        // h=500, so left=125 and top=0.
        val (w, h) = if (stage.width.toFloat() / stage.height > source) {
            (stage.height * source).toInt() to stage.height
        } else {
            stage.width to (stage.width / source).toInt()
        }
        // Truncating with toInt can yield 0 for a very thin stage, which would leave nothing to
        // crop.
        if (w <= 0 || h <= 0) return null
        // Integer division puts any odd leftover pixel on the right or bottom side.
        val left = stage.left + (stage.width - w) / 2
        val top = stage.top + (stage.height - h) / 2
        return PipRect(left, top, left + w, top + h)
    }

    fun buttons(state: HuddleState): List<PipButton> = listOf(
        PipButton(PipAction.MIC, if (state.micEnabled) "Mute" else "Unmute", state.micEnabled),
        PipButton(
            PipAction.CAMERA,
            if (state.cameraEnabled) "Turn camera off" else "Turn camera on",
            state.cameraEnabled,
        ),
        PipButton(PipAction.HANG_UP, "Leave call", active = true),
    )

    fun command(action: PipAction, state: HuddleState, cameraPermission: Boolean): PipCommand {
        if (state.channelId == null) return PipCommand.Ignore
        return when (action) {
            PipAction.MIC -> if (state.micBusy || !state.isConnected) {
                PipCommand.Ignore
            } else {
                PipCommand.SetMicrophone(!state.micEnabled)
            }

            // Turning the camera off is allowed without camera permission, because permission is
            // only checked when turning it on.
            PipAction.CAMERA -> when {
                state.cameraBusy || !state.isConnected -> PipCommand.Ignore
                state.cameraEnabled -> PipCommand.SetCamera(false)
                !cameraPermission -> PipCommand.Error(
                    "Camera access is off. Open the call and allow the camera to turn on video.",
                )

                else -> PipCommand.SetCamera(true)
            }

            // Leaving needs only a channel, so it still works while the call is busy or
            // disconnected.
            PipAction.HANG_UP -> PipCommand.Leave
        }
    }

    fun exit(activityStarted: Boolean): PipExit =
        if (activityStarted) PipExit.EXPANDED else PipExit.DISMISSED

    /**
     * Below SDK 31, picture-in-picture is entered when `onUserLeaveHint` fires and the call
     * can be offered.
     */
    fun enterOnUserLeaveHint(sdk: Int, state: HuddleState, available: Boolean, held: Boolean): Boolean =
        sdk < 31 && available && !held && shouldOffer(state)
}
