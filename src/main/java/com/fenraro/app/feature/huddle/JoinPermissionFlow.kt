package com.fenraro.app.feature.huddle

/** The pure decision step of a huddle join's permission handling. Returns [Next] telling the
 *  caller what to do: [Next.Join] to join straight away, [Next.Ask] to launch the runtime
 *  permission request for the still-missing permissions, [Next.Wait] while a prompt is already
 *  in flight for this request, or [Next.Cancel] if the microphone was not granted. */
object JoinPermissionFlow {
    /**
     * Every outcome is a plain value, so the caller performs the join, the permission request or
     * the cancellation itself.
     */
    sealed interface Next {
        /** Join straight away. [withVideo] tells the caller whether to join with video. */
        data class Join(val withVideo: Boolean) : Next

        /** Request these runtime permissions now. */
        data class Ask(val permissions: List<String>) : Next

        /** Stay pending — a permission prompt is already in flight for this request. */
        data object Wait : Next

        /** Abandon this request, optionally explaining why. */
        data class Cancel(val notice: String?) : Next
    }

    /**
     * Step 0: [askedFor] is the id of the request (if any) whose permission prompt has already
     * been fired. [missing] is the subset of permissions not yet granted.
     */
    fun onPending(req: JoinRequest, askedFor: String?, missing: List<String>): Next = when {
        // Checked before the missing list so a repeated pending call for a request that already
        // fired its prompt never launches a second one.
        askedFor == req.id -> Next.Wait
        missing.isEmpty() -> Next.Join(withVideo = req.withVideo)
        else -> Next.Ask(missing)
    }

    /**
     * Step 1: [result] maps permission name → granted, as delivered by the permission request.
     * [micGranted]/[cameraGranted] tell whether those permissions are granted. An empty [result]
     * cancels without a notice.
     */
    fun onResult(
        req: JoinRequest,
        result: Map<String, Boolean>,
        micGranted: Boolean,
        cameraGranted: Boolean,
    ): Next = when {
        // Only the microphone is required; a denied camera still joins, just without video even
        // when video was requested.
        micGranted -> Next.Join(withVideo = req.withVideo && cameraGranted)
        // An empty result cancels silently instead of showing the Settings notice.
        result.isEmpty() -> Next.Cancel(null)
        else -> Next.Cancel("Allow microphone access in Settings to join huddles.")
    }
}
