/*
 * Checks the two ways the launcher enters the app. The first is the dynamic conversation
 * shortcuts, which are published while signed in and removed on logout. The second is
 * QuickActionActivity, started by action intents carrying string extras. scenario holds whichever
 * activity a test launched, so that tearDown can close it. started() drains Robolectric's queue of
 * started activities, so the tests call it once to throw away earlier starts before the click
 * whose launch they inspect.
 */
package com.fenraro.app.feature.intents

import com.fenraro.app.AppLaunchTest
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import com.fenraro.app.MainActivity
import com.fenraro.stub.addDm
import com.fenraro.stub.addMember
import com.fenraro.stub.chat
import com.fenraro.stub.deliverMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the launcher starts: conversation shortcuts (published by the shell) and QuickActionActivity. */
@RunWith(RobolectricTestRunner::class)
class LauncherEntryTest : AppLaunchTest() {
    /**
     * Stays null until a test launches an activity; tearDown closes it only if it was set.
     */
    private var scenario: ActivityScenario<*>? = null

    @After fun tearDown() { scenario?.close() }

    /** The activities started since the last call (what the system would launch). */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun quickAction(kind: QuickActionKind, vararg extras: Pair<String, String>) {
        // The action string selects the quick action kind; each extra is put as a String.
        val intent = Intent(app, QuickActionActivity::class.java).setAction(kind.action)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        scenario = ActivityScenario.launch<QuickActionActivity>(intent)
    }

    @Test
    fun theThreeMostRecentDmsAreShortcutsUntilSignOut() {
        // Four accounts are created, and each is made a member of ws.
        val people = listOf("Bo", "Cy", "Di", "Ed").map { name ->
            server.addAccount("${name.lowercase()}@example.com", "password1", name).id.also { server.addMember(ws, it) }
        }
        // One DM per person, created in the order Bo, Cy, Di, Ed.
        val dms = people.map { server.addDm(ws, me.id, it) }
        server.deliverMessage(dms[0], people[0], "still there?") // Bo's DM is now the most recent
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Only three of the four DMs become shortcuts.
        waitFor("the shortcuts") { ShortcutManagerCompat.getDynamicShortcuts(app).size == 3 }
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app).sortedBy { it.rank }
        // Sorted by rank: Bo first for the newest message, then Ed and Di, the most recently
        // created of the rest; Cy is left out.
        assertEquals(listOf("Bo", "Ed", "Di"), shortcuts.map { it.shortLabel.toString() })
        // The top shortcut's intent, read with the app's own nonce, routes to Bo's DM.
        assertEquals(AppRoute.Conversation(dms[0]), DeepLinks.fromIntent(shortcuts[0].intent, app.container.intentNonce))

        runBlocking { app.container.authRepository.logout() }
        // Logging out removes every dynamic shortcut.
        waitFor("the shortcuts to go") { ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty() }
    }

    @Test
    fun aQuickActionSendsAndOpensTheConversationInTheApp() {
        signIn()
        quickAction(QuickActionKind.SEND_MESSAGE, "target" to "#general", "text" to "Hello all")
        // The run button arms after a delay.
        waitFor("the armed Send button") { rule.onAllNodes(hasText("Send") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Send").performClick()
        waitFor("the result") { shows("Message sent to #general") }
        // The message list is read while holding the server.chat lock.
        assertEquals(listOf("Hello all"), synchronized(server.chat) { server.chat.messages[general].orEmpty().map { it.content } })

        // Discards the activities started so far, so the next call sees only what the click
        // starts.
        started()
        rule.onNodeWithText("Open in nzero").performClick()
        // Clicking "Open in nzero" starts exactly one activity.
        val open = started().single()
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // The started intent routes to the conversation the message was sent to.
        assertEquals(AppRoute.Conversation(general), DeepLinks.fromIntent(open, app.container.intentNonce))
    }

    @Test
    fun signedOutAQuickActionOffersToOpenTheApp() {
        // No signIn here, so the activity finds no session.
        quickAction(QuickActionKind.SEND_DM, "text" to "Lunch?")
        waitFor("the signed-out state") { shows("You're signed out. Open nzero and sign in to use this action.") }
        started()
        rule.onNodeWithText("Open nzero").performClick()
        assertEquals(MainActivity::class.java.name, started().single().component?.className)
        // Besides starting MainActivity, the quick action activity finishes itself.
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }
}
