/*
 * Covers workspace search in two ways: it renders SearchFeature.Content with Compose for
 * quick-find and message hits, and it calls SearchViewModel directly for filter narrowing. Both
 * tests seed channels and messages through the AreaHarness server, then wait or suspend until
 * results arrive before asserting. The UI test keeps the composition's ViewModelStoreOwner so it
 * can later read the ChatViewModel that a hit click prepared. Each test gets a new harness, and
 * tearDown closes it afterwards.
 */
package com.fenraro.app.feature.chat.search

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.fenraro.app.feature.chat.ChatViewModel
import com.fenraro.app.feature.thread.AreaHarness
import com.fenraro.app.feature.thread.has
import com.fenraro.stub.addChannel
import com.fenraro.stub.chat
import com.fenraro.stub.seedMessage
import com.fenraro.stub.workspaceData
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Workspace search through the search area and its view model, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchTest {
    @get:Rule val rule = createComposeRule()
    private val h = AreaHarness()

    @After fun tearDown() = h.close()

    @Test
    fun quickFindAsYouTypeAHitOpensItsConversationAtTheMessageAndAPersonOpensADm() {
        h.server.seedMessage(h.launch, h.bobId, "The rocket is ready")
        // The parent id is the first message in launch, which is the one seeded just above;
        // getValue throws if launch has no message list, so the seed must come first.
        val reply = h.bobPosts("rocket fuel checked", h.server.chat.messages.getValue(h.launch).first().id)
        var owner: ViewModelStoreOwner? = null
        // LocalViewModelStoreOwner can only be read inside composition, so the owner is captured
        // there and used after the click to fetch the same ChatViewModel instance.
        rule.setContent { MaterialTheme { owner = LocalViewModelStoreOwner.current; SearchFeature.Content(h.context) {} } }
        // An empty query shows only the quick-find list (the caller's channels), no message results.
        h.waitUntil(rule) { rule.has("launch") }
        rule.onNodeWithText("Messages").assertDoesNotExist()

        // onNode requires exactly one match, so the search field must be the only node with a
        // set-text action.
        rule.onNode(hasSetTextAction()).performTextInput("rocket")
        // Both the parent and the reply contain "rocket", so both must appear before clicking.
        h.waitUntil(rule) { rule.has("rocket fuel checked") && rule.has("The rocket is ready") }
        rule.onNodeWithText("rocket fuel checked").performClick()
        assertEquals("launch", h.opened.single().title)
        // A reply jumps to its parent in the conversation.
        assertEquals(reply.parentId, ViewModelProvider(owner!!)["chat-${h.ann.id}", ChatViewModel::class.java].pendingJump)

        // Replacement clears the previous "rocket", so the query is exactly "bo", which should
        // match the person Bob rather than a message.
        rule.onNode(hasSetTextAction()).performTextReplacement("bo")
        h.waitUntil(rule) { rule.has("Bob") }
        rule.onNodeWithText("Bob").performClick()
        // Opening a DM involves the server, so the test waits for the second opened entry instead
        // of checking right away.
        h.waitUntil(rule) { h.opened.size == 2 }
        // single() also proves that exactly one DM was created, not one per click.
        val dm = h.server.workspaceData.dms.values.single()
        assertEquals(setOf(h.ann.id, h.bobId), dm.members.toSet())
        assertEquals(dm.id, h.opened[1].id)
        assertTrue(h.opened[1].isDM)
    }

    @Test
    fun messageSearchNarrowsByChannelSenderAndDate() = runBlocking {
        val random = h.server.addChannel(h.ws, "random", h.ann.id)
        h.server.seedMessage(h.launch, h.bobId, "deploy old")
        h.server.chat.clock = 20L * 86400 // the next messages are 20 days newer
        h.server.seedMessage(h.launch, h.ann.id, "deploy by ann")
        h.server.seedMessage(random, h.bobId, "deploy in random")
        // The clock lambda fixes "now" at 1_700_000_000 + 21 × 86400 = 1_700_000_000 + 1_814_400
        // seconds, so the date filter gives the same result on every run.
        val vm = SearchViewModel(h.container.apiClient) { Instant.ofEpochSecond(1_700_000_000 + 21L * 86400) }
        // Filters are set before each search so that the search uses them; results are sorted
        // because the assertions compare sets of contents, not ranking.
        suspend fun hits(filters: SearchFilters): List<String> {
            vm.setFilters(filters)
            vm.search(h.ws, "deploy")
            return vm.state.value.messages.map { it.message.content }.sorted()
        }
        // With no filters, all three "deploy" messages match across both channels.
        assertEquals(listOf("deploy by ann", "deploy in random", "deploy old"), hits(SearchFilters()))
        assertEquals(listOf("deploy by ann", "deploy old"), hits(SearchFilters(channelId = h.launch)))
        assertEquals(listOf("deploy in random", "deploy old"), hits(SearchFilters(fromUserId = h.bobId)))
        // The WEEK filter keeps the two messages seeded after the 20-day clock jump and drops
        // "deploy old", which is older than a week relative to the fixed "now".
        assertEquals(listOf("deploy by ann", "deploy in random"), hits(SearchFilters(date = DateFilter.WEEK)))
    }
}
