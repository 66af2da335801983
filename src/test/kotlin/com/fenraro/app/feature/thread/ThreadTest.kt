/*
 * Tests the thread screen and the threads hub under Robolectric, through an AreaHarness, against
 * the StandInServer's chat. Replies are posted either through the UI or by the harness for a
 * second user, and are read back by filtering the launch channel's messages by parent id. The
 * outbox test builds two ThreadViewModels over one DiskCache, the first with an unreachable API
 * and the second with the real one, to act out a restart. Waits go through h.waitUntil for UI
 * state and eventually for view-model and disk state.
 */
package com.fenraro.app.feature.thread

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.feature.chat.ChatDirectory
import com.fenraro.app.feature.chat.PendingSend
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.stub.chat
import com.fenraro.stub.seedMessage
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A thread and the threads hub, on the app's container against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThreadTest {
    @get:Rule val rule = createComposeRule()
    private val h = AreaHarness()

    /**
     * The harness is closed after each test.
     */
    @After fun tearDown() = h.close()

    /**
     * Replies are the launch channel's messages with this parent; a channel with no messages gives
     * an empty list.
     */
    private fun replies(parentId: String) = h.server.chat.messages[h.launch].orEmpty().filter { it.parentId == parentId }

    @Test
    fun openAThreadReplyReactEditDeleteAndSeeOthersRepliesLive() {
        // The parent is seeded by the first user and gets one reply from the second.
        val parentId = h.server.seedMessage(h.launch, h.ann.id, "Ship on Friday?")
        h.bobPosts("Yes, Friday", parentId)
        // A local Message with the same id, channel and content is what the screen opens.
        val parent = Message(parentId, h.launch, content = "Ship on Friday?")
        // The test waits for the socket before composing, so later replies arrive live.
        h.awaitSocket()
        rule.setContent {
            MaterialTheme {
                ThreadScreen(h.container, h.ann, h.ws, parent, isDM = false, ChatDirectory(), MessageMarkdown.Context(), onBack = {})
            }
        }
        h.waitUntil(rule) { rule.has("Yes, Friday") }
        // The parent's reply count matches the single seeded reply.
        rule.onNodeWithText("1 reply").assertExists()

        // Reply.
        rule.onNode(hasSetTextAction()).performTextInput("Agreed")
        // The typed reply is posted, then checked on the server and in the updated count.
        rule.onNodeWithText("Send").performClick()
        h.waitUntil(rule) { replies(parentId).any { it.content == "Agreed" && it.userId == h.ann.id } }
        h.waitUntil(rule) { rule.has("2 replies") }

        // React to Bob's reply with the last quick reaction (the dialog wraps them, so each can be tapped).
        rule.onNodeWithText("Yes, Friday").performTouchInput { longClick() }
        // The last quick reaction is tapped in the long-press dialog.
        rule.onNodeWithText("✅").performClick()
        // Reactions are triples: the second element is the user id and the third is the emoji.
        // first() is the earliest reply, which is the second user's.
        h.waitUntil(rule) { replies(parentId).first().reactions.any { it.third == "✅" && it.second == h.ann.id } }
        // The reaction chip shows the emoji with its count.
        h.waitUntil(rule) { rule.has("✅ 1") }

        // Edit, then delete, Ann's own reply.
        rule.onNodeWithText("Agreed").performTouchInput { longClick() }
        // Edit puts the reply's text into the input, and Save sends the change.
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Agreed, Friday")
        rule.onNodeWithText("Save").performClick()
        // The stored reply has the new text and an edit time.
        h.waitUntil(rule) { replies(parentId).any { it.content == "Agreed, Friday" && it.editedAt != null } }
        rule.onNodeWithText("Agreed, Friday").performTouchInput { longClick() }
        // The first Delete is the menu item and the second is the confirmation.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        h.waitUntil(rule) { replies(parentId).none { it.userId == h.ann.id } }
        // The false argument waits for the text to be gone.
        h.waitUntil(rule) { rule.has("Agreed, Friday", false) }

        // Bob's next reply arrives through the socket.
        h.bobPosts("See you then", parentId)
        // A reply posted outside the UI appears through the socket.
        h.waitUntil(rule) { rule.has("See you then") }
    }

    @Test
    fun aReplyThatCouldNotBeSentIsKeptInTheThreadOutboxAndSentAfterARestart() = runBlocking {
        val parentId = h.server.seedMessage(h.launch, h.ann.id, "Notes?")
        val parent = Message(parentId, h.launch, content = "Notes?")
        // A temporary directory gives this test a cache that both view models share.
        val cache = DiskCache(Files.createTempDirectory("thread").toFile())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // First run: the server cannot be reached.
        val offline = ApiClient({ "https://127.0.0.1:1/api/v1" }, h.container.sessionStore)
        // accountScope names the part of the cache that the outbox is stored under.
        val first = ThreadViewModel(offline, { h.ann.id }, scope, cache = cache, accountScope = { "ann" })
        first.open(parent, isDM = false)
        first.sendReply("Draft notes")
        // The failure is written to disk after it shows in memory; the next run reads the disk.
        val outbox = kotlinx.serialization.builtins.ListSerializer(PendingSend.serializer())
        // Polls the disk until the thread outbox holds one FAILED entry.
        eventually { runBlocking { cache.load(outbox, "ann", "outbox", "thread") }?.singleOrNull()?.status == PendingSend.Status.FAILED }

        // Next run: the reply comes back from disk and is sent once on retry.
        val second = ThreadViewModel(h.container.apiClient, { h.ann.id }, scope, cache = cache, accountScope = { "ann" })
        // The second view model uses the working API and reads the same cache.
        second.open(parent, isDM = false)
        val restored = second.delivery.items.value.single()
        assertEquals("Draft notes", restored.content)
        // Retrying sends the restored entry; the outbox empties and the reply appears.
        second.retrySend(restored.id)
        eventually { second.delivery.items.value.isEmpty() && second.state.value.replies.any { it.content == "Draft notes" } }
        // The server holds exactly one copy of the reply.
        assertEquals(listOf("Draft notes"), replies(parentId).map { it.content })
    }

    @Test
    fun theHubListsMyThreadsWithUnreadCountsRefreshesAndOpensAThread() {
        // The first user's thread gets two replies; the second user's own thread, with a reply
        // only from that user, should stay out of the hub.
        val mine = h.server.seedMessage(h.launch, h.ann.id, "Release plan")
        h.bobPosts("Looks good", mine)
        h.bobPosts("One question", mine)
        val other = h.server.seedMessage(h.launch, h.bobId, "Bob's own topic")
        h.bobPosts("Answering myself", other)
        h.awaitSocket()
        // The hub is composed from the harness context with an empty callback.
        rule.setContent { MaterialTheme { ThreadsFeature.Content(h.context) {} } }
        h.waitUntil(rule) { rule.has("Ann: Release plan") }
        // The badge counts the two unread replies.
        rule.onNodeWithText("2").assertExists() // unread badge
        // A thread the first user neither started nor replied to is not listed.
        rule.onNodeWithText("Bob's own topic", substring = true).assertDoesNotExist()

        // Pull to refresh picks up a new reply.
        h.bobPosts("Ping", mine)
        // Swiping down on the scrollable list refreshes it and picks up the third reply.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown(top, bottom, 500) }
        h.waitUntil(rule) { rule.has("3") }

        // A row opens its thread; coming back, it is read.
        rule.onNodeWithText("Ann: Release plan").performClick()
        // Opening the row shows the thread with all three replies.
        h.waitUntil(rule) { rule.has("Ping") }
        rule.onNodeWithText("3 replies").assertExists()
        rule.onNodeWithTag("thread").assertExists()
        rule.onNodeWithText("Thread").assertExists()
        // Back returns to the hub, where the row is now read.
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Back")).performClick()
        h.waitUntil(rule) { rule.has("Ann: Release plan") }
        // The unread badge is gone once the thread has been opened.
        h.waitUntil(rule) { rule.has("3", false) }
    }

    /**
     * Forwards to the chat package's eventually, passing only the check.
     */
    private fun eventually(check: () -> Boolean) = com.fenraro.app.feature.chat.eventually(check = check)
}
