package com.fenraro.app.core.realtime

import kotlinx.serialization.json.JsonObject

/** A decoded event received from the socket. */
data class SocketEvent(
    val type: String,
    /** The `payload` object of the envelope (channel/user ids, plus data). */
    val payload: JsonObject,
    /** True when this arrived on the user topic. */
    val fromUserTopic: Boolean = false,
) {
    /**
     * Null when the key is absent or its value is not a primitive, such as an object.
     */
    val channelId: String? get() = payload.str("channel_id")
    val userId: String? get() = payload.str("user_id")

    /** The inner `data` object, if present, else the payload itself. */
    val data: JsonObject get() = payload["data"] as? JsonObject ?: payload
}
