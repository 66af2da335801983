/*
 * Suspend block that releases the topic on the socket unless the shared flag already reads true.
 */
package com.fenraro.app.core.realtime

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/** Releases this topic on the socket at most once. */
internal class ReleaseTopicOnce(
    private val closed: AtomicReference<Boolean?>,
    private val socket: PhoenixSocket,
    private val topic: LobbyTopic,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Null counts as unreleased; setting true before releasing makes later runs skip.
        if (closed.get() != true) {
            closed.set(true)
            socket.release(topic)
        }
    }
}
