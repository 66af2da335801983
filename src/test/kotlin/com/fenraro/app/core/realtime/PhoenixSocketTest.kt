/*
 * Drives PhoenixSocket through a fake transport on a virtual-time TestScope and reads back each
 * sent frame as a Phoenix V2 array of join ref, ref, topic, event and payload. The helpers connect
 * and open a transport, then answer any sent frame with a phx_reply, so tests step the protocol by
 * hand through joins, acknowledgements, queued pushes, heartbeats and reconnects. The last test
 * runs on Dispatchers.Default with real timeouts to check ordering across threads.
 */
package com.fenraro.app.core.realtime

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Phoenix V2 client over a transport that records what it sends. */
@OptIn(ExperimentalCoroutinesApi::class)
class PhoenixSocketTest {
    /**
     * Records each sent frame, parsed as a JSON array, and keeps the URL and listener so a test
     * can play the server side; send always reports success.
     */
    private class FakeTransport(val url: String, val listener: SocketListener) : SocketTransport {
        val sent = mutableListOf<JsonArray>()
        var closed = false
        override fun send(text: String): Boolean { sent += Json.parseToJsonElement(text) as JsonArray; return true }
        override fun close() { closed = true }
        /**
         * Index 3 of a V2 frame is the event name.
         */
        fun frames(event: String) = sent.filter { it[3].jsonPrimitive.content == event }
    }

    /**
     * Virtual time: the socket's heartbeat and reconnect delays elapse only when a test advances
     * this scope.
     */
    private val scope = TestScope()
    private val transports = mutableListOf<FakeTransport>()
    /**
     * The token contains a space, which shows how it is encoded into the socket URL.
     */
    private val socket = PhoenixSocket(
        transportFactory = { url, l -> FakeTransport(url, l).also { transports += it } },
        accessToken = { "tok en" },
        socketBaseUrl = { "wss://host/socket/" },
        currentUserId = { "u1" },
        scope = scope,
    )

    /**
     * Runs connect's scheduled work so a transport exists, then fires onOpen on the newest
     * transport and lets the joins go out.
     */
    private fun connected(): FakeTransport {
        socket.connect(); scope.runCurrent()
        val t = transports.last()
        t.listener.onOpen(); scope.runCurrent()
        return t
    }

    /**
     * Echoes the join ref, ref and topic of the given frame, so the socket matches this reply to
     * that push.
     */
    private fun reply(t: FakeTransport, frame: JsonArray, status: String) {
        t.listener.onMessage("""[${frame[0]},${frame[1]},${frame[2]},"phx_reply",{"status":"$status","response":{}}]""")
        scope.runCurrent()
    }

    @Test
    fun joinsBothTopicsWithTheTokenAndRelaysPushedEvents() {
        val t = connected()
        // The base URL gains 'websocket', the token is form-encoded with '+' for its space, and
        // the protocol version is appended.
        assertEquals("wss://host/socket/websocket?token=tok+en&vsn=2.0.0", t.url)
        assertEquals(ConnectionState.CONNECTED, socket.state.value)
        val joins = t.frames("phx_join")
        assertEquals(listOf("chat:lobby", "user_notifications:u1"), joins.map { it[2].jsonPrimitive.content })

        val events = mutableListOf<SocketEvent>()
        val collector = scope.launch { socket.events.collect { events += it } }
        scope.runCurrent()
        // Acknowledging the user topic join yields a RESYNC event with an empty payload. The
        // message for a topic the socket never joined is dropped.
        reply(t, joins[1], "ok")
        t.listener.onMessage("""[null,null,"chat:lobby","message.new",{"channel_id":"c1"}]""")
        t.listener.onMessage("""[null,null,"other:topic","message.new",{}]""")
        scope.runCurrent()
        assertEquals(listOf(PhoenixSocket.RESYNC, "message.new"), events.map { it.type })
        assertEquals("c1", events[1].channelId)
        assertTrue(events[0].payload.isEmpty() && events[1].fromUserTopic.not())
        collector.cancel()
    }

    @Test
    fun queuedPushesAndTopicsGoOutOnlyAfterTheLobbyJoinIsAcknowledged() {
        val t = connected()
        socket.subscribe("c1")
        socket.sendTyping("c1")
        scope.runCurrent()
        // Until the lobby join is acknowledged, subscribe and typing pushes wait in a queue.
        assertTrue(t.frames("subscribe").isEmpty() && t.frames("typing").isEmpty())
        reply(t, t.frames("phx_join")[0], "ok")
        assertEquals(JsonPrimitive("c1"), t.frames("subscribe").single()[4].let { (it as kotlinx.serialization.json.JsonObject)["channel_id"] })
        assertEquals(1, t.frames("typing").size)
        // the server's reply to the subscribe is no second join acknowledgement
        reply(t, t.frames("subscribe").single(), "ok")
        assertEquals(1, t.frames("subscribe").size)
        // a second subscribe to the same channel counts once; unsubscribe releases it
        socket.subscribe("c1"); socket.unsubscribe("c1"); scope.runCurrent()
        assertEquals(1, t.frames("subscribe").size)
        assertEquals(1, t.frames("unsubscribe").size)
    }

    @Test
    fun aHeartbeatWithoutReplyClosesAndTheSocketReconnects() {
        val t = connected()
        // advanceTimeBy runs only tasks due strictly before the new time, so 30_001 lets a
        // heartbeat due at 30 s fire.
        scope.advanceTimeBy(30_001)
        val hb = t.frames("heartbeat").single()
        assertEquals("phoenix", hb[2].jsonPrimitive.content)
        // With no reply to that heartbeat, another 30 s is enough for the socket to close the
        // transport.
        scope.advanceTimeBy(30_000)
        assertTrue(t.closed)
        t.listener.onClosed(null); scope.runCurrent()
        assertEquals(ConnectionState.RECONNECTING, socket.state.value)
        // About a second of backoff later, a second transport is opened.
        scope.advanceTimeBy(1_001)
        assertEquals(2, transports.size)
        socket.disconnect(); scope.runCurrent()
        assertEquals(ConnectionState.DISCONNECTED, socket.state.value)
    }

    @Test
    fun eventsKeepTheirArrivalOrderOnAThreadPool() = runBlocking {
        val pool = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val opened = CopyOnWriteArrayList<FakeTransport>()
        val s = PhoenixSocket({ url, l -> FakeTransport(url, l).also { opened += it } }, { "t" }, { "wss://host/socket/" }, { "u1" }, pool)
        val seen = CopyOnWriteArrayList<String>()
        // UNDISPATCHED subscribes before connect runs, so no event is emitted ahead of the
        // collector.
        pool.launch(start = CoroutineStart.UNDISPATCHED) { s.events.collect { e -> e.channelId?.let { seen += it } } }
        s.connect()
        withTimeout(5_000) { while (opened.isEmpty()) delay(5) }
        opened[0].listener.onOpen()
        withTimeout(5_000) { while (s.state.value != ConnectionState.CONNECTED) delay(5) }
        // All 200 messages come from this one thread, and the assertion below fails if the pool
        // reorders them.
        repeat(200) { opened[0].listener.onMessage("""[null,null,"chat:lobby","message.update",{"channel_id":"$it"}]""") }
        withTimeout(5_000) { while (seen.size < 200) delay(5) }
        assertEquals((0 until 200).map { "$it" }, seen.toList())
        pool.cancel()
    }
}
