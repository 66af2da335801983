/*
 * Drives ChatViewModel through paging, jumping, sending, editing, reactions and live updates,
 * against a StandInServer. Each ChatHarness holds a signed-in user with its own API client,
 * socket, disk cache and scope. Several view models made from one harness share that cache, which
 * is how the tests act out app restarts. Asynchronous outcomes such as disk writes, outbox retries
 * and socket pushes are awaited by polling with eventually. Results are checked both in view-model
 * state and in the server's stored messages.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.core.network.ApiClient
import com.fenraro.stub.StandInServer
import com.fenraro.stub.chat
import com.fenraro.stub.seedMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The conversation's jobs through ChatViewModel, its api, socket and disk cache, against the stand-in server. */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModelTest {
    /**
     * Every test gets a freshly started server, because JUnit creates a new instance per test.
     */
    private val server = StandInServer().start()
    /**
     * Every harness made in a test is recorded here so tearDown can close it.
     */
    private val harnesses = mutableListOf<ChatHarness>()
    /**
     * With a directory, the harness is built on that directory; without one, ChatHarness picks its
     * own.
     */
    private fun harness(email: String, dir: java.io.File? = null) =
        (if (dir != null) ChatHarness(server, email, dir) else ChatHarness(server, email)).also { harnesses += it }

    /**
     * Dispatchers.Main is pointed at Default, so code that dispatches to Main can run on the plain
     * JVM.
     */
    @Before fun setUp() = Dispatchers.setMain(Dispatchers.Default)
    /**
     * Harnesses close before the server, then Main is reset so later tests are unaffected.
     */
    @After fun tearDown() { harnesses.forEach { it.close() }; server.close(); Dispatchers.resetMain() }

    @Test
    fun openShowsTheServersPageThenPagesOlderAndKeepsTheCacheAndReadingPosition() = runBlocking {
        val a = harness("ann@example.com")
        // 120 messages seeded in order; ids[0] is the oldest and ids[119] the newest.
        val ids = (1..120).map { server.seedMessage("c1", a.user.id, "m$it") }
        val vm = a.viewModel()
        vm.loadChannel("c1", isDM = false)
        // The first page is the newest 50, ids[70] through ids[119].
        assertEquals(ids.takeLast(50), vm.state.value.messages.map { it.id })
        // Worked case: the next page asks from offset 50 and gets ids[20] through ids[69], so the
        // list now holds 100 messages.
        vm.loadMoreMessages()
        // The first page back starts at offset 50, not 0 again.
        assertEquals(ids.subList(20, 120), vm.state.value.messages.map { it.id })

        // Jumping to a message that is not loaded sets it as the scroll target and marks the view
        // as showing history.
        vm.jumpTo(ids[3])
        assertEquals(ids[3], vm.state.value.scrollTarget)
        assertTrue(vm.state.value.showingHistory)
        // Back at the latest, the newest message is last again and the target is the LATEST
        // marker.
        vm.jumpToLatest()
        assertEquals(ids.last(), vm.state.value.messages.last().id)
        assertEquals(ChatViewModel.LATEST, vm.state.value.scrollTarget)

        // Reading above the latest is kept and restored on the next open.
        vm.onReadingChanged(false, ids[90])
        // Unloading writes the reading position asynchronously, so the next line polls the disk
        // for it.
        vm.unloadChannel("c1")
        // A load that throws or returns null counts as not written yet.
        eventually { runBlocking { runCatching { a.cache.load(ChatReadingPosition.serializer(), "scope-${a.user.id}", "c1", "reading") }.getOrNull() } != null }
        // A new view model on the same cache restores ids[90] as where to scroll.
        val again = a.viewModel()
        again.loadChannel("c1", isDM = false)
        assertEquals(ids[90], again.state.value.scrollTarget)

        // With the server gone, the cached page still shows.
        server.close()
        // With the server closed, opening shows the cached newest page and also sets an error.
        val offline = a.viewModel()
        offline.loadChannel("c1", isDM = false)
        assertEquals(ids.takeLast(50), offline.state.value.messages.map { it.id })
        assertNotNull(offline.state.value.error)
    }

    @Test
    fun aSendShowsPendingSurvivesARestartIsSentOnceAndAnEmptyOneIsNotSent() = runBlocking {
        val a = harness("ann@example.com")
        // First start: the server cannot be reached, so the send fails and stays in the outbox.
        val dead = ChatViewModel(ApiClient({ "https://127.0.0.1:1/api/v1" }, com.fenraro.app.core.auth.InMemorySessionStore()),
            a.cache, a.socket, { "scope-${a.user.id}" }, a.scope, { a.user.id }, newSendId = { "send-1" })
        // This view model's ApiClient points at an unreachable base URL, so every request it makes
        // fails.
        dead.loadChannel("c1", isDM = false)
        // sendMessage returns true even though delivery failed: the send is queued, not dropped.
        assertTrue(dead.sendMessage("hello"))
        // The failed send stays visible in the delivery list with its text.
        assertEquals("hello", dead.delivery.items.value.single().content)
        // The failure is written to disk after it shows in memory; the next start reads the disk.
        val outbox = kotlinx.serialization.builtins.ListSerializer(PendingSend.serializer())
        // Polls the disk outbox until it holds one entry marked FAILED.
        eventually { runBlocking { a.cache.load(outbox, "scope-${a.user.id}", "outbox", "pending") }?.singleOrNull()?.status == PendingSend.Status.FAILED }

        // Next start: the outbox is restored, the user retries, the server's copy replaces it.
        val vm = a.viewModel()
        // The new view model reads the outbox back from disk with the same send id.
        vm.loadChannel("c1", isDM = false)
        assertEquals("send-1", vm.delivery.items.value.single().id)
        // Retrying sends the entry; success removes it from the outbox, and the server's copy
        // carries the send id as clientSendId.
        vm.retrySend("send-1")
        // Both conditions must hold together: the pending entry is gone and the delivered message
        // is in the list.
        eventually { vm.delivery.items.value.isEmpty() && vm.state.value.messages.any { it.clientSendId == "send-1" } }

        // The same Idempotency-Key again gives the same message, not a second one.
        val repeat = a.viewModel(newSendId = { "send-1" })
        // This view model gives the same send id to every send.
        repeat.loadChannel("c1", isDM = false)
        // Sending the same text with the already-used send id still returns a result, yet the
        // server keeps one message in c1.
        assertNotNull(repeat.sendMessageNow("hello"))
        assertEquals(1, server.chat.messages.getValue("c1").size)

        // Whitespace-only text is refused and nothing is queued.
        assertFalse(vm.sendMessage("   "))
        assertTrue(vm.delivery.items.value.isEmpty())
    }

    @Test
    fun editDeleteAndReactOnOwnMessages() = runBlocking {
        val a = harness("ann@example.com")
        val b = harness("bob@example.com")
        val mine = server.seedMessage("c1", a.user.id, "draft text")
        val theirs = server.seedMessage("c1", b.user.id, "bob's")
        val vm = a.viewModel()
        vm.loadChannel("c1", isDM = false)

        // The edit succeeds, is stored trimmed and is marked as edited.
        assertTrue(vm.editMessage(mine, " final text "))
        assertEquals("final text", vm.state.value.messages.first { it.id == mine }.content)
        assertTrue(vm.state.value.messages.first { it.id == mine }.isEdited)
        // Editing someone else's message returns false and sets actionError rather than error.
        assertFalse(vm.editMessage(theirs, "hijack"))
        assertNotNull(vm.state.value.actionError)

        // The first toggle adds the reaction and the second removes it, both locally and on the
        // server.
        vm.toggleReaction(theirs, "👍")
        assertEquals(listOf("👍"), vm.state.value.messages.first { it.id == theirs }.reactions?.map { it.emoji })
        vm.toggleReaction(theirs, "👍")
        assertEquals(emptyList<String>(), vm.state.value.messages.first { it.id == theirs }.reactions?.map { it.emoji })
        assertTrue(server.chat.find(theirs)!!.reactions.isEmpty())

        // Deleting removes the message from local state and from the server.
        vm.deleteMessage(mine)
        assertTrue(vm.state.value.messages.none { it.id == mine })
        assertEquals(null, server.chat.find(mine))
    }

    @Test
    fun othersMessagesEditsDeletionsReactionsAndTypingArriveLive() = runBlocking {
        // Both harnesses connect their sockets, because this test depends on live pushes.
        val a = harness("ann@example.com").apply { connect() }
        val b = harness("bob@example.com").apply { connect() }
        val va = a.viewModel()
        val vb = b.viewModel()
        va.loadChannel("c1", isDM = false)
        vb.loadChannel("c1", isDM = false)
        // Typing is not sent until both sockets are subscribed to the channel, so no early event
        // is lost.
        eventually { server.sockets.count { "channel:c1" in it.subscriptions } == 2 }

        // Typing: throttled to one `typing`, then `stop_typing` when the draft empties; shown to the other side.
        vb.onComposerTextChanged("h")
        // Two quick keystrokes give exactly one typing event at the server.
        vb.onComposerTextChanged("he")
        eventually { va.typing.usersTyping("c1") == setOf(b.user.id) }
        assertEquals(1, server.lobbyEvents.count { it.first == b.user.id && it.second == "typing" })
        // Clearing the draft sends stop_typing, and the other side's typing set empties.
        vb.onComposerTextChanged("")
        eventually { va.typing.usersTyping("c1").isEmpty() }
        // A typing signal with no stop expires on its own.
        vb.onComposerTextChanged("again")
        // This time there is no stop, so the entry must time out by itself within the 8-second
        // poll.
        eventually { va.typing.usersTyping("c1").isNotEmpty() }
        eventually(8_000) { va.typing.usersTyping("c1").isEmpty() }

        // sendMessageNow returns the id that the delivered message carries as clientSendId.
        val id = vb.sendMessageNow("from bob")!!
        eventually { va.state.value.messages.any { it.clientSendId == id } }
        // The server-assigned id is looked up through the client send id.
        val msg = va.state.value.messages.first { it.clientSendId == id }.id
        // The open conversation is marked read as the message arrives.
        eventually { server.chat.readMarks[a.user.id to "c1"] == msg }

        // Each change by the other user reaches the first user's state through the socket.
        vb.editMessage(msg, "edited by bob")
        eventually { va.state.value.messages.first { it.id == msg }.content == "edited by bob" }
        vb.toggleReaction(msg, "🎉")
        eventually { va.state.value.messages.first { it.id == msg }.reactions.orEmpty().any { it.emoji == "🎉" } }
        vb.toggleReaction(msg, "🎉")
        eventually { va.state.value.messages.first { it.id == msg }.reactions.orEmpty().isEmpty() }
        vb.deleteMessage(msg)
        eventually { va.state.value.messages.none { it.id == msg } }
    }
}
