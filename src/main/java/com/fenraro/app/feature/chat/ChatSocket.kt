package com.fenraro.app.feature.chat

/** What a conversation needs of the socket: its channel's events and the typing signals. */
interface ChatSocket {
    /**
     * Each call names its channel; typing start and stop are separate.
     */
    fun subscribe(channelId: String)
    fun unsubscribe(channelId: String)
    fun sendTyping(channelId: String)
    fun sendStopTyping(channelId: String)
}
