/*
 * Walks the Later area's tabs end to end. Messages are saved through the app's API client,
 * LaterFeature.Content is mounted, and each UI step is checked against the saved item's status on
 * the server. save() posts a message id to /saved-items/. status() finds a saved item by its
 * message's text and returns that item's status, or null when no item matches. Before the next
 * click, every step waits with waitUntil for the server state, the screen or both.
 */
package com.fenraro.app.feature.later

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.fenraro.app.feature.sidebar.ConversationRef
import com.fenraro.app.feature.thread.AreaHarness
import com.fenraro.app.feature.thread.has
import com.fenraro.stub.chat
import com.fenraro.stub.saved
import com.fenraro.stub.seedMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Saved items through the Later area, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LaterTest {
    @get:Rule val rule = createComposeRule()
    private val h = AreaHarness()

    @After fun tearDown() = h.close()

    private fun save(messageId: String) = runBlocking {
        h.container.apiClient.send("POST", "/saved-items/", buildJsonObject { put("message_id", messageId) })
    }

    /**
     * Items are matched through chat.find on their messageId; when no message has the text, the
     * result is null rather than an error.
     */
    private fun status(content: String) = h.server.saved.items.values.firstOrNull {
        h.server.chat.find(it.messageId)?.content == content
    }?.status

    @Test
    fun tabsCompleteWithUndoArchiveUnsaveStartAgainRefreshAndOpen() {
        save(h.server.seedMessage(h.launch, h.bobId, "Read the spec"))
        save(h.server.seedMessage(h.launch, h.bobId, "Book the venue"))
        rule.setContent { MaterialTheme { LaterFeature.Content(h.context) {} } }
        h.waitUntil(rule) { rule.has("Read the spec") && rule.has("Book the venue") }

        // Mark complete, then undo from the snackbar.
        rule.onAllNodesWithText("Start")[0].performClick()
        h.waitUntil(rule) { status("Book the venue") == "completed" && rule.has("Undo") }
        rule.onNodeWithText("Undo").performClick()
        // Undo puts the item back to inProgress and returns it to the list.
        h.waitUntil(rule) { status("Book the venue") == "inProgress" && rule.has("Book the venue") }

        // Archive one, unsave the other.
        rule.onAllNodesWithText("Remove")[0].performClick()
        h.waitUntil(rule) { status("Book the venue") == "archived" }
        rule.onNodeWithText("Unsave").performClick()
        // One item is left on the server, but the In Progress tab is now empty.
        h.waitUntil(rule) { h.server.saved.items.size == 1 && rule.has("No saved items") }

        // The archived item is in its tab; completed elsewhere, a pull to refresh moves it to Completed; start it again.
        rule.onNodeWithText("Archived").performClick()
        h.waitUntil(rule) { rule.has("Book the venue") }
        // The PATCH marks the archived item completed on the server, bypassing the screen.
        runBlocking { h.container.apiClient.send("PATCH", "/saved-items/${h.server.saved.items.keys.single()}", buildJsonObject { put("status", "completed") }) }
        // Swiping down on the scrollable list triggers the refresh that picks up the server
        // change.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown(top, bottom, 500) }
        // After the refresh the Archived tab no longer lists the item.
        h.waitUntil(rule) { rule.has("No saved items") }
        rule.onNodeWithText("Completed").performClick()
        h.waitUntil(rule) { rule.has("Reopen") }
        rule.onNodeWithText("Reopen").performClick()
        // Reopen sends the completed item back to inProgress.
        h.waitUntil(rule) { status("Book the venue") == "inProgress" }

        // An item opens its conversation.
        rule.onNodeWithText("In Progress").performClick()
        h.waitUntil(rule) { rule.has("Book the venue") }
        rule.onNodeWithText("Book the venue").performClick()
        // Tapping an item records a ConversationRef for the launch channel, named "launch", with
        // false.
        assertEquals(ConversationRef(h.launch, "launch", false), h.opened.single())
    }
}
