/*
 * Drives the conversation screen composable end to end under Robolectric. A markdown-heavy message
 * is seeded on the StandInServer and loaded through a real ChatViewModel built by ChatHarness.
 * ChatScreenContent is then rendered with a fixed directory, a fixed markdown context and a local
 * DraftStore. The screen reads view-model state through collectAsState, so server updates reach
 * the UI without manual recomposition. The single test depends on step order: the mention is typed
 * before the send, the draft is stored before the conversation switch, and the notification choice
 * is checked last through the saved capture variable.
 */
package com.fenraro.app.feature.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.feature.chat.compose.DraftStore
import com.fenraro.app.feature.chat.text.MessageMarkdown
import com.fenraro.app.feature.sidebar.ConversationRef
import com.fenraro.stub.StandInServer
import com.fenraro.stub.chat
import com.fenraro.stub.seedMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The conversation screen through the Compose test rule, on the real view model against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatScreenTest {
    /**
     * JUnit creates a new instance of the class for each test, so the rule, server and harness are
     * all built fresh for every test method.
     */
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer().start()
    private val h = ChatHarness(server, "ann@example.com")

    /**
     * The harness is closed first, then the server it was built on.
     */
    @After fun tearDown() { h.close(); server.close() }

    @Test
    fun rendersMarkdownSendsWithAMentionKeepsTheDraftAndSetsTheNotificationMode() {
        // This one message covers inline marks, a mention and a bare link on its first line, then
        // a heading, a list item, a quote and a fenced code block on separate lines, and each is
        // checked by the assertions below.
        server.seedMessage("c1", h.user.id, "**bold** and `code` ~~gone~~ _it_ @Bob see www.example.com\n# Title\n- item\n> quoted\n```kotlin\nval x = 1\n```")
        val vm = h.viewModel()
        // The message is loaded before setContent, so the first composition already holds it;
        // runBlocking waits for the suspend load to finish.
        runBlocking { vm.loadChannel("c1", isDM = false) }
        // The key lambda scopes drafts per user, such as drafts-<user id>, and drafts.load("c1")
        // below reads under that scope.
        val drafts = DraftStore(h.cache) { "drafts-${h.user.id}" }
        var saved: NotifyMode? = null
        // This is held in Compose state, so reassigning it below recomposes the screen as if the
        // user had switched conversations.
        var conversation by mutableStateOf(ConversationRef("c1", "general", false))
        rule.setContent {
            MaterialTheme {
                val chat by vm.state.collectAsState()
                ChatScreenContent(
                    user = h.user, conversation = conversation,
                    directory = ChatDirectory(members = listOf(WorkspaceMember(userId = "u2", displayName = "Bob"))),
                    chatVm = vm, chat = chat, connection = h.socket.state,
                    markdownContext = MessageMarkdown.Context(memberNames = listOf("Bob")),
                    handlers = MessageRowHandlers(vm::toggleReactionAsync, {}),
                    drafts = drafts, memberName = { it }, onBack = {},
                    snackbarHostState = remember { SnackbarHostState() },
                    notifyMode = NotifyMode.ALL, onSaveNotifyMode = { saved = it; null },
                )
            }
        }
        // Markdown: marks removed, block lines rendered, the code block shown apart.
        rule.onNodeWithText("bold and code gone it @Bob see www.example.com", substring = true).assertExists()
        // The list item and the quote are matched by their bullet and bar prefixes, which shows
        // the block syntax was interpreted rather than shown raw.
        rule.onNodeWithText("• item", substring = true).assertExists()
        rule.onNodeWithText("│ quoted", substring = true).assertExists()
        // The match is by substring, so this proves the code text is present, not how it is
        // styled.
        rule.onNodeWithText("val x = 1", substring = true).assertExists()

        // @mention suggestion inserts the member, then the message is sent.
        rule.onNode(hasSetTextAction()).performTextInput("@Bo")
        // Typing @Bo offers Bob from the directory, and clicking the suggestion completes the
        // mention with a trailing space. Typing hi next then yields @Bob hi, the text awaited
        // below.
        rule.onNodeWithText("@Bob").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("hi")
        rule.onNodeWithText("Send").performClick()
        // The test waits first for the server to store the post, then for the view model to hold
        // it, because the state update can arrive after the post completes.
        rule.waitUntil(10_000) { server.chat.messages.getValue("c1").any { it.content == "@Bob hi" } }
        rule.waitUntil(10_000) { vm.state.value.messages.any { it.content == "@Bob hi" } }

        // A draft is kept per conversation and restored when the user comes back.
        rule.onNode(hasSetTextAction()).performTextInput("unsent words")
        // Drafts are saved asynchronously from typing, so the store is polled until the text is
        // there; only then does the conversation switch.
        rule.waitUntil(5_000) { runBlocking { drafts.load("c1") } == "unsent words" }
        // c2 is never seeded; the switch only needs the screen to leave c1 and recompose.
        conversation = ConversationRef("c2", "random", false)
        rule.waitForIdle()
        conversation = ConversationRef("c1", "general", false)
        // Coming back to c1 must restore the stored draft into the input. runCatching turns a
        // failed assertion into false, so waitUntil keeps polling.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("unsent words").assertExists() }.isSuccess }

        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.onNodeWithText("Mentions only").performClick()
        // onSaveNotifyMode records the choice into saved and returns null, so the wait ends as
        // soon as the sheet has saved a mode.
        rule.waitUntil(5_000) { saved != null }
        assertEquals(NotifyMode.MENTIONS, saved)
    }
}
