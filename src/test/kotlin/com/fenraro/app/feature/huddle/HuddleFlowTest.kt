/*
 * Runs real clients end to end. Each Client registers an account, opens a PhoenixSocket and starts
 * its own HuddleManager, and all clients share one server, one ServerConfig and one coroutine
 * scope. twoInGeneral builds the common setup: Ada's workspace "w1" with channel "c-general", Bo
 * as a member, and both sockets online. Rings, chat and presence travel over sockets
 * asynchronously, so most checks poll with eventually until a 10-second timeout instead of
 * asserting once. tearDown cancels the shared scope, which stops every client's coroutines, and
 * then closes the server.
 */
package com.fenraro.app.feature.huddle

import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.stub.HuddleStore
import com.fenraro.stub.StandInCallRoom
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addChannel
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.huddles
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Huddles between two signed-in users against the stand-in server and the stand-in media room. */
class HuddleFlowTest {
    /**
     * The server starts before config because config needs server.domain.
     */
    private val server = StandInServer().start()
    /**
     * SupervisorJob keeps one failing client coroutine from cancelling the others that share this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * setDomain's result is asserted, so a rejected domain fails setup instead of causing
     * confusing failures later.
     */
    private val config = ServerConfig(InMemoryKeyValueStore()).also { assertTrue(it.setDomain(server.domain)) }

    /**
     * Declared inner so that each client uses the outer server, config and scope.
     */
    inner class Client(email: String, name: String) {
        private val store = InMemorySessionStore()
        val api = ApiClient({ config.apiBaseUrl }, store)
        /**
         * Registration blocks during construction, so user is ready before the socket and manager
         * lambdas read it.
         */
        val user: User = runBlocking { AuthRepository(api, store, scope).register(email, "password1", name) }
        val socket = PhoenixSocket(OkHttpSocketTransportFactory(), { store.accessToken }, { config.webSocketUrl }, { user.id }, scope)
        /**
         * Each join gets a StandInCallRoom over the server's shared server.huddles.media, so
         * clients in one channel meet in the same media room.
         */
        val huddles = HuddleManager(api, socket, { StandInCallRoom(server.huddles.media) }, { user }, scope, apiBaseUrl = { config.apiBaseUrl })
            .also { it.start() }

        /**
         * Connects the socket, then waits until the server reports this user's socket with two
         * joined topics. Only after that can rings and updates reach this client.
         */
        suspend fun online() {
            socket.connect()
            eventually { server.sockets.any { it.userId == user.id && it.joined.size == 2 } }
        }

        /** A join as the permission gate runs it once the microphone is granted. */
        suspend fun call(channelId: String, label: String, video: Boolean = false) {
            // isDirect is false and the workspace is fixed to "w1", so call only fits channels in
            // that workspace.
            huddles.requestJoin(channelId, label, false, video, "w1")
            val pending = huddles.state.value.pendingJoin!!
            // With no grant result and no denied permissions, onPending must return Join; the cast
            // throws and fails the test if it returns anything else.
            val next = JoinPermissionFlow.onPending(pending, null, emptyList()) as JoinPermissionFlow.Next.Join
            // The join takes the pending request's fields, but video comes from the gate's
            // decision.
            huddles.join(pending.channelId, pending.channelLabel, pending.isDirect, next.withVideo, pending.workspaceId)
            eventually { huddles.state.value.isConnected }
        }
    }

    /**
     * Checks every 20 ms; withTimeout throws once 10,000 ms pass without the condition holding.
     */
    private suspend fun eventually(check: () -> Boolean) = withTimeout(10_000) { while (!check()) delay(20) }

    /**
     * Set by twoInGeneral; reading either client before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ada: Client
    private lateinit var bo: Client

    private suspend fun twoInGeneral() {
        ada = Client("ada@example.com", "Ada")
        bo = Client("bo@example.com", "Bo")
        // The ids "w1" and "c-general" must match the values that call passes.
        server.addWorkspace("Acme", ada.user.id, id = "w1"); server.addMember("w1", bo.user.id)
        server.addChannel("w1", "general", ada.user.id, id = "c-general")
        // Both sockets are online before any call starts, so Bo can receive Ada's ring.
        ada.online(); bo.online()
    }

    @After fun tearDown() { scope.cancel(); server.close() }

    @Test
    fun startRingJoinMuteAndLeaveEndsTheHuddleForTheLastOne() = runBlocking {
        twoInGeneral()
        ada.call("c-general", "general")
        val session = ada.huddles.state.value.sessionId
        assertNotNull(session) // the token's session reaches the state

        // Bo's phone rings on his user topic, with the caller and the channel.
        eventually { bo.huddles.state.value.incomingCall != null }
        val ring = bo.huddles.state.value.incomingCall!!
        assertEquals("Ada", ring.callerName)
        assertEquals("#general", ring.channelLabel)
        // Bo sees the channel's huddle as active even though he has not joined it.
        assertTrue(bo.huddles.state.value.hasActiveHuddle("c-general"))

        // Accept as the banner does.
        bo.huddles.dismissIncomingCall()
        bo.call(ring.channelId, ring.channelLabel)
        eventually { ada.huddles.state.value.remoteCount == 1 }
        // The same session id shows that Bo joined Ada's huddle and did not start a new one.
        assertEquals(session, bo.huddles.state.value.sessionId)

        ada.huddles.toggleMicrophone()
        // Ada's mute reaches Bo as a remote participant whose microphone is off.
        eventually { bo.huddles.state.value.participants.any { !it.isLocal && !it.micEnabled } }
        ada.huddles.setCamera(true)
        ada.huddles.switchCamera()
        assertTrue(ada.huddles.state.value.cameraEnabled)
        // first throws if no speaker route is offered, which fails the test.
        ada.huddles.selectAudioRoute(ada.huddles.state.value.audioRoutes.first { it.kind == AudioRoute.Kind.SPEAKER })
        assertEquals("Speaker", audioRouteLabel(ada.huddles.state.value.audioRoute))

        bo.huddles.leave()
        assertTrue(server.huddles.live("c-general") != null) // Ada is still in it
        ada.huddles.leave()
        // The huddle ends on the server only after the last participant leaves; Bo's active marker
        // then clears through a push.
        eventually { server.huddles.live("c-general") == null }
        eventually { !bo.huddles.state.value.hasActiveHuddle("c-general") }
        assertFalse(ada.huddles.state.value.inCall)
    }

    @Test
    fun chatAndReactionsReachTheOthersAndHistoryLoads() = runBlocking {
        twoInGeneral()
        ada.call("c-general", "general")
        bo.call("c-general", "general")

        assertTrue(ada.huddles.sendChat("Agenda first"))
        eventually { bo.huddles.conversation.state.value.messages.any { it.content == "Agenda first" } }
        // Bo has not opened the chat, so the message counts as one unread.
        assertEquals(1, bo.huddles.conversation.state.value.unread)

        ada.huddles.sendReaction("\uD83D\uDC4D")
        // The reaction arrives with the sender's display name attached.
        eventually { bo.huddles.conversation.state.value.reactions.any { it.emoji == "\uD83D\uDC4D" && it.name == "Ada" } }

        val late = Client("cy@example.com", "Cy")
        server.addMember("w1", late.user.id)
        late.call("c-general", "general")
        // Cy joined after the message was sent, so it only appears for him after the history load.
        late.huddles.conversation.loadHistory()
        assertEquals(listOf("Agenda first"), late.huddles.conversation.state.value.messages.map { it.content })
    }

    @Test
    fun theAssistantAttachesConnectorsAndAnswers() = runBlocking {
        twoInGeneral()
        // Gives Ada one connection directly in the server store, as a map from slug to display
        // name.
        server.huddles.connections[ada.user.id] = linkedMapOf("github" to "GitHub")
        ada.call("c-general", "general")
        val assistant = ada.huddles.assistant

        assistant.fetchConnectors()
        assertEquals(listOf("github"), assistant.state.value.available.map { it.connectorSlug })
        assistant.attach("github")
        assertEquals(listOf("github"), assistant.state.value.attached.map { it.connectorSlug })
        assistant.detach("github")
        assertTrue(assistant.state.value.attached.isEmpty())

        ada.huddles.sendChat("Ship on Friday")
        assistant.send("What was decided?")
        // The bot's answer quotes the huddle chat message, which shows that the assistant sees the
        // call's chat.
        eventually { assistant.state.value.messages.any { it.isBot && "Ship on Friday" in it.content } }
        // isWorking is false once the answer has arrived.
        assertFalse(assistant.state.value.isWorking)
    }

    @Test
    fun meetingHistorySearchesAndOpensTheSummaryOfAnEndedHuddle() = runBlocking {
        twoInGeneral()
        server.addChannel("w1", "design", ada.user.id, id = "c-design")
        ada.call("c-design", "design")
        ada.huddles.sendChat("Pick the blue logo")
        // Ada was alone in design, so her leaving ends that huddle; the test waits for it to end.
        ada.huddles.leave()
        eventually { server.huddles.live("c-design") == null }
        // Bo's call keeps general live, so it counts as active and is not in the history of ended
        // meetings.
        bo.call("c-general", "general")

        // A debounce of 0 makes setQuery search without delay; background work runs on the shared
        // scope.
        val meetings = MeetingsViewModel(ada.api, "w1", backgroundScope = scope, searchDebounceMs = 0)
        meetings.load()
        // Only the ended design huddle is listed; the live general one is not.
        assertEquals(listOf("c-design"), meetings.state.value.sessions.map { it.channel })
        assertEquals(listOf("c-general"), runBlocking { ada.huddles.fetchActiveHuddles("w1"); ada.huddles.state.value.activeHuddles.keys.toList() })

        meetings.setQuery("gen")
        // Waits for the query to be applied and loading to finish; "gen" matches no ended meeting,
        // since the only one is in design.
        eventually { meetings.state.value.activeQuery == "gen" && !meetings.state.value.isLoading }
        assertTrue(meetings.state.value.sessions.isEmpty())

        meetings.setQuery("")
        // Clearing the query lists the single ended meeting again.
        eventually { meetings.state.value.sessions.size == 1 }
        meetings.select(meetings.state.value.sessions.single())
        val detail = meetings.state.value.selected!!
        // select returns with the detail already loaded, and its summary includes the chat message
        // sent during that huddle.
        assertFalse(detail.isLoading)
        assertTrue(detail.summary!!.contains("Pick the blue logo"))
    }

    @Test
    fun meetingHistoryPagesInOlderMeetings() = runBlocking {
        twoInGeneral()
        // The sessions are appended under the store's monitor, so any code that synchronizes on
        // the same object sees all 21 added together.
        synchronized(server.huddles) {
            // Adds 21 ended sessions, one more than a first page of 20. Each starts an hour after
            // the previous one and ends 600 seconds later, so s0 is the oldest.
            repeat(21) { i ->
                val start = Instant.parse("2026-01-01T10:00:00Z").plusSeconds(3600L * i)
                server.huddles.sessions += HuddleStore.Session("s$i", "c-general", "r$i", ada.user.id, "Ada", false, start)
                    .apply { endedAt = start.plusSeconds(600); participants += ada.user.id; participantNames += "Ada" }
            }
        }
        val meetings = MeetingsViewModel(ada.api, "w1", backgroundScope = scope, searchDebounceMs = 0)
        meetings.load()
        // The first load returns a full page of 20, and hasMore shows that the 21st is still to
        // come.
        assertEquals(20, meetings.state.value.sessions.size)
        assertTrue(meetings.state.value.hasMore)
        meetings.loadMore()
        // After loadMore, all of s0 to s20 are present and nothing more remains.
        assertEquals((0..20).map { "s$it" }.toSet(), meetings.state.value.sessions.map { it.id }.toSet())
        assertFalse(meetings.state.value.hasMore)
    }
}
