/*
 * Declares the realtime surface: observable connection state, a stream of decoded events, topic
 * subscriptions returned as closeable handles, and outbound pushes.
 */
package com.fenraro.app.core.realtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

interface RealtimeHub {
    val state: StateFlow<ConnectionState>
    val events: Flow<SocketEvent>

    fun subscribe(topic: LobbyTopic): Subscription

    fun push(
        event: String,
        payload: JsonObject,
    )
}
