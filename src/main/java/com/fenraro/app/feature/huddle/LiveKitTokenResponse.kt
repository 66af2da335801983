package com.fenraro.app.feature.huddle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer to `POST /realtime/livekit/token`: the media server URL, the room token and the huddle session. */
@Serializable
data class LiveKitTokenResponse(
    val url: String,
    val token: String,
    @SerialName("session_id") val sessionId: String? = null,
)
