/*
 * Exercises conversation features below the UI by calling view models and models directly against
 * the StandInServer, with two harnessed users, Ann and Bob. Field initializers build a fresh
 * fixture for each test: a workspace owned by Ann with Bob as a member, a general channel both
 * users belong to, a random channel created by Ann, and a private secret channel created by Bob.
 * Each test acts through one client, then checks the server's stored data or the other client's
 * state. It uses eventually where a change arrives asynchronously. Main is mapped to
 * Dispatchers.Default for the whole test, so view-model work dispatched to Main runs there.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.core.auth.MediaAuth
import com.fenraro.app.feature.chat.media.AttachmentUrls
import com.fenraro.app.feature.chat.media.MediaBearer
import com.fenraro.app.feature.chat.media.MediaClient
import com.fenraro.app.feature.chat.media.attachments
import com.fenraro.app.feature.later.LaterViewModel
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addChannel
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.chat
import com.fenraro.stub.extras
import com.fenraro.stub.seedFile
import com.fenraro.stub.saved
import com.fenraro.stub.seedMessage
import com.fenraro.stub.workspaceData
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Pins, forwarding, save for later, channel details and files, uploads and downloads against the stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
class ConversationExtrasTest {
    private val server = StandInServer().start()
    private val ann = ChatHarness(server, "ann@example.com")
    private val bob = ChatHarness(server, "bob@example.com")
    private val ws = server.addWorkspace("Acme", ann.user.id).also { server.addMember(it, bob.user.id) }
    /**
     * Bob is appended straight to the channel's members, so both users can load it and receive its
     * events.
     */
    private val general = server.addChannel(ws, "general", ann.user.id).also { server.workspaceData.channels.getValue(it).members += bob.user.id }
    private val random = server.addChannel(ws, "random", ann.user.id)
    /**
     * The channel is created by Bob as private, so Ann is not in it; the forward test relies on
     * that.
     */
    private val secret = server.addChannel(ws, "secret", bob.user.id, type = "private")

    @Before fun setUp() = Dispatchers.setMain(Dispatchers.Default)
    /**
     * The harnesses close before the server, and Main is reset so later tests start clean.
     */
    @After fun tearDown() { ann.close(); bob.close(); server.close(); Dispatchers.resetMain() }

    @Test
    fun pinsChangeLiveAndTheListFollows() = runBlocking {
        val first = server.seedMessage(general, bob.user.id, "ship it friday")
        // Both sockets connect before the channels load, so Bob's client can receive the pin
        // event.
        ann.connect(); bob.connect()
        val vm = ann.viewModel().also { it.loadChannel(general, false) }
        val other = bob.viewModel().also { it.loadChannel(general, false) }
        // The test waits until two sockets, one per user, are subscribed to the channel before
        // changing any pin.
        eventually { server.sockets.count { "channel:$general" in it.subscriptions } == 2 }

        vm.setPinned(first, true)
        // pins is nullable and is filled only by this explicit fetch, hence the !! in the next
        // line.
        vm.fetchPins()
        assertEquals(listOf(first), vm.state.value.pins!!.map { it.message.id })
        // Bob learns of the pin only through his socket, so his pinnedIds is polled.
        eventually { first in other.state.value.pinnedIds }

        vm.setPinned(first, false)
        // Unpinning updates Ann's loaded list right away, with no second fetch.
        assertTrue(vm.state.value.pins!!.isEmpty())
        eventually { other.state.value.pinnedIds.isEmpty() }
    }

    @Test
    fun forwardPostsTheCommentAndReportsWhatWasSkipped() = runBlocking {
        val id = server.seedMessage(general, ann.user.id, "the plan")
        val vm = ann.viewModel().also { it.loadChannel(general, false) }

        // The comment is trimmed before posting: " see this " arrives as see this, the call
        // returns true, and the notice reads Forwarded.
        assertTrue(vm.forwardMessage(id, random, " see this "))
        assertEquals("Forwarded", vm.state.value.notice)
        assertEquals("see this", server.chat.messages.getValue(random).single().content)

        // Ann is not in the private channel: nothing is posted there and the skip is reported.
        assertFalse(vm.forwardMessage(id, secret, ""))
        assertTrue(vm.state.value.actionError!!.endsWith("(1 skipped)"))
        assertNull(server.chat.messages[secret])
    }

    @Test
    fun savingForLaterTwiceCountsAsSaved() = runBlocking {
        val id = server.seedMessage(general, bob.user.id, "read later")
        val later = LaterViewModel(ann.api, ann.cache, { "scope" })
        // Saving the same message twice succeeds both times, but the server keeps a single entry
        // for Ann and that message.
        assertTrue(later.saveMessage(id))
        assertTrue(later.saveMessage(id))
        assertEquals(1, server.saved.items.values.count { it.userId == ann.user.id && it.messageId == id })
    }

    @Test
    fun channelInfoListsMembersEditsTopicAndDescriptionPagesFilesAndLeaves() = runBlocking {
        // 55 images exceed a page of 50, so the first filtered load leaves hasMore set; the PDF is
        // added so a different filter can be tested.
        repeat(55) { server.seedFile(general, bob.user.id, "photo$it.png", "image/png", byteArrayOf(1)) }
        server.seedFile(general, bob.user.id, "notes.pdf", "application/pdf", byteArrayOf(2))
        val info = ChannelInfoModel(bob.api, general, null)

        info.loadMembers()
        assertEquals(setOf("ann", "bob"), info.state.value.members!!.map { it.displayName }.toSet())
        // The topic is trimmed: " Launch " is stored as Launch, as the assertion below checks.
        assertTrue(info.saveTopic(" Launch "))
        assertTrue(info.saveDescription("Everything about the launch"))
        val ch = server.workspaceData.channels.getValue(general)
        assertEquals("Launch" to "Everything about the launch", ch.topic to ch.description)

        val files = SharedFilesModel(bob.api, general)
        // The first page with the image filter returns 50 of the 55 images. load() with no
        // argument then continues the same filter, 50 + 5 = 55, and clears hasMore. Had it dropped
        // the filter, the count would have included the PDF.
        files.load("image")
        assertEquals(50, files.state.value.files.size)
        assertTrue(files.state.value.hasMore)
        files.load()
        assertEquals(55, files.state.value.files.size)
        assertFalse(files.state.value.hasMore)
        // A new filter restarts the list: only the PDF falls under the document, archive and other
        // types.
        files.load("document,archive,other")
        assertEquals(listOf("notes.pdf"), files.state.value.files.map { it.fileName })

        // Leaving removes Bob's id from the server's member set for the channel.
        assertTrue(info.leave())
        assertFalse(bob.user.id in ch.members)
    }

    @Test
    fun attachmentsUploadAfterThePostAndDownloadWithTheBearerOnlyOnTheServersOrigin() = runBlocking {
        val vm = ann.viewModel().also { it.loadChannel(general, false) }
        // The outbox directory is set before sending, and the attachment's local file is written
        // inside it.
        vm.outboxDir = Files.createTempDirectory("outbox").toFile()
        val local = File(vm.outboxDir, "a1").apply { writeText("report body") }
        // The attachment is sent with the post; the wait covers both the stored message and a
        // stored file.
        vm.sendMessage("the report", listOf(OutboxAttachment("a1", "report.txt", "text/plain", local.length(), local.path)))
        eventually { server.chat.messages[general].orEmpty().any { it.content == "the report" } && server.extras.files.isNotEmpty() }
        // The upload names the message the post created.
        val posted = server.chat.messages.getValue(general).single { it.content == "the report" }
        // The single stored file carries the id the server gave to the post.
        assertEquals(posted.id, server.extras.files.values.single().messageId)
        eventually { vm.state.value.messages.any { it.id == posted.id && it.attachments.isNotEmpty() } }

        val base = "https://${server.domain}"
        val file = vm.state.value.messages.single { it.id == posted.id }.attachments.single()
        val token = ann.store.accessToken
        // MediaAuth receives the base URL through a lambda, and MediaClient asks it for a bearer
        // for each URL.
        val auth = MediaAuth(ann.api, ann.store, { base })
        val client = MediaClient(bearer = object : MediaBearer { override fun bearerToken(url: String) = auth.bearerToken(url) })
        // The download URL is built from the attachment and the base; the !! makes the test fail
        // here if none is produced.
        val got = client.download(AttachmentUrls.download(file, base)!!, file.fileName, Files.createTempDirectory("dl").toFile())
        assertEquals("report body", got.readText())
        // A files URL on the server's origin gets Ann's access token, while the same path on
        // another host gets none.
        assertEquals(token, client.bearerFor("$base/api/v1/files/x"))
        assertNull(client.bearerFor("https://elsewhere.example/api/v1/files/x"))
    }
}
