package com.fenraro.app.feature.huddle

/**
 * Snapshot of the current call. The full-screen call UI is an overlay driven by
 * [showCallScreen], so a joined call can be minimized and restored — closing the overlay
 * alone doesn't leave the call.
 */
data class HuddleState(
    val channelId: String? = null,
    val roomName: String? = null,
    /** Raw channel label so the call UI can refine itself. */
    val channelLabel: String? = null,
    /** Explicit hint: true/false when known, null otherwise. */
    val isDirect: Boolean? = null,
    /** Session this call belongs to, when matched. */
    val sessionId: String? = null,
    /** Workspace the call belongs to. */
    val workspaceId: String? = null,
    /** True when the join was started with video enabled. */
    val withVideo: Boolean = false,
    val isConnecting: Boolean = false,
    val isConnected: Boolean = false,
    val isReconnecting: Boolean = false,
    val connectionError: String? = null,
    /** Transient toolbar/control failure message. */
    val controlError: String? = null,
    /** Short-lived notice shown when the call ends. */
    val callEndedNotice: String? = null,
    /** Full-screen call overlay visibility — true while joining/in-call; minimize hides it. */
    val showCallScreen: Boolean = false,
    val micEnabled: Boolean = false,
    val cameraEnabled: Boolean = false,
    val screenSharing: Boolean = false,
    /** Per-control in-flight flags so each tap gets button-loading without dimming the rest. */
    val micBusy: Boolean = false,
    val cameraBusy: Boolean = false,
    val flipBusy: Boolean = false,
    val screenBusy: Boolean = false,
    /** Wall-clock start of the active call. */
    val connectedAtMillis: Long? = null,
    val participants: List<CallParticipant> = emptyList(),
    val audioRoutes: List<AudioRoute> = emptyList(),
    val audioRoute: AudioRoute? = null,
    val activeHuddles: Map<String, ActiveHuddleInfo> = emptyMap(),
    /** Inbound ring while idle. */
    val incomingCall: ActiveHuddleInfo? = null,
    val pendingJoin: JoinRequest? = null,
) {
    /**
     * A channel alone isn't enough; the call counts only while connecting, connected or
     * reconnecting, so a set channelId after a failure or hang-up reads as not in call.
     */
    val inCall: Boolean get() = channelId != null && (isConnected || isConnecting || isReconnecting)

    /**
     * Counts everyone except the local participant, so a solo call gives 0.
     */
    val remoteCount: Int get() = participants.count { !it.isLocal }

    /**
     * Also true for the channel of our own call, even if activeHuddles hasn't listed it yet.
     */
    fun hasActiveHuddle(channelId: String): Boolean =
        activeHuddles.containsKey(channelId) || this.channelId == channelId
}
