/*
 * Holds one huddle room packet as a data class that kotlinx serialization can encode and decode.
 */
package com.fenraro.app.feature.huddle

import kotlinx.serialization.Serializable

/**
 * Decoding needs only type; any other missing key takes its default, such as an empty senderId or
 * a timestamp of 0.0.
 */
@Serializable
data class HuddleRoomPacket(
    val type: String,
    val id: String? = null,
    val senderId: String = "",
    val senderName: String = "",
    val content: String? = null,
    val messageType: String? = null,
    val emoji: String? = null,
    val timestamp: Double = 0.0,
    val withSound: Boolean? = null,
)
