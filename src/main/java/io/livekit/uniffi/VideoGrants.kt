/*
 * Holds a participant's grant flags and room names in a mutable data class, so equals, hashCode,
 * copy and the componentN functions cover all fifteen constructor properties.
 */
package io.livekit.uniffi

/**
 * Permissions granted to a participant, covering room administration and media publishing.
 */
data class VideoGrants (
    var roomCreate: Boolean, 
    var roomList: Boolean, 
    var roomRecord: Boolean, 
    var roomAdmin: Boolean, 
    var roomJoin: Boolean, 
    var room: String, 
    var destinationRoom: String, 
    var canPublish: Boolean, 
    var canSubscribe: Boolean, 
    var canPublishData: Boolean, 
    var canPublishSources: List<String>, 
    var canUpdateOwnMetadata: Boolean, 
    var ingressAdmin: Boolean, 
    var hidden: Boolean, 
    var recorder: Boolean
) {
    /**
     * Gives a target for companion extension functions.
     */
    companion object
}
