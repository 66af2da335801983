package com.fenraro.app.feature.huddle

/* Room-level events surfaced to the call UI as a typed stream. */
sealed interface CallRoomEvent {
    /**
     * A null reason means no cause was given with the disconnect.
     */
    data class Disconnected(val reason: String?) : CallRoomEvent
    data object Reconnecting : CallRoomEvent
    data object Reconnected : CallRoomEvent
    /**
     * Carries no list; receivers re-read participants when it arrives.
     */
    data object ParticipantsChanged : CallRoomEvent
    data object AudioRoutesChanged : CallRoomEvent
    /* A data message from another participant. `payload` = the raw message bytes,
     * `senderIdentity`/`senderName` identify the sender when known. */
    data class Data(val payload: ByteArray, val senderIdentity: String?, val senderName: String?) : CallRoomEvent {
        // Payload is compared by content; the hash covers the payload only.
        override fun equals(other: Any?): Boolean =
            other is Data && payload.contentEquals(other.payload) &&
                senderIdentity == other.senderIdentity && senderName == other.senderName

        /**
         * Hashing only the payload stays consistent with equals, since equal objects have equal
         * payload contents; messages differing only by sender share a hash.
         */
        override fun hashCode(): Int = payload.contentHashCode()
    }
}
