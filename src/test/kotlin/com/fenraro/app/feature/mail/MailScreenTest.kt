/*
 * Drives MailScreen through a MailViewModel signed in via MailTestBase, against mail held by
 * StandInServer. Tests seed mail with deliverMail, then either refresh the view model directly or
 * tap the refresh button, and wait by polling the state or the node tree. Saving an attachment
 * goes through a local ActivityResultRegistry, supplied through a CompositionLocal, that answers
 * every launch at once with RESULT_OK and saveTarget. Robolectric's content resolver maps that URI
 * to a byte stream that the test reads back.
 */
package com.fenraro.app.feature.mail

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.fenraro.stub.MailFile
import com.fenraro.stub.deliverMail
import com.fenraro.stub.mailIn
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The mail screen through the real view model, against the stand-in's JMAP server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MailScreenTest : MailTestBase() {
    @get:Rule val rule = createComposeRule()

    /** Where the save picker "chose" to save, answered at once. */
    private val saveTarget = Uri.parse("content://documents/saved.pdf")
    /**
     * Provided to the screen in place of an activity's own registry.
     */
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // No picker is shown and the input is ignored; the result is dispatched synchronously
            // with the same request code.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(saveTarget))
            }
        }
    }

    private fun show(vm: MailViewModel) = rule.setContent {
        // Launchers that MailScreen registers through Compose's rememberLauncherForActivityResult
        // resolve their registry from this local.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) { MailScreen(vm, onBack = {}) }
    }

    /**
     * Polls every 20 ms for up to 10 s, letting Compose go idle between checks; on timeout check
     * throws IllegalStateException with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            rule.waitForIdle()
        }
    }

    /**
     * runCatching turns the AssertionError from assertExists into false, so a missing node keeps
     * the wait going.
     */
    private fun waitForText(text: String) = waitFor { runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess }

    @Test
    fun foldersShowTheirCountsAndPickingOneOpensIt() {
        val vm = signIn("ada@example.com")
        show(vm)
        // The model from signIn starts uninitialized; this waits until it is initialized and no
        // list load is running before mail is delivered.
        waitFor { vm.state.value.isInitialized && !vm.state.value.loadingList }
        server.deliverMail("ada@example.com", "bo@outside.example", "One", "1")
        server.deliverMail("ada@example.com", "bo@outside.example", "Two", "2")
        // The mail was delivered after the first load, so only this refresh brings it in.
        rule.onNodeWithText("↻").performClick()
        waitForText("Two")
        rule.onNodeWithText("Folders").performClick()
        // After two deliveries both Inbox numbers read 2, and Sent reads 0/0.
        rule.onNodeWithText("Inbox  2/2").assertExists()
        rule.onNodeWithText("Sent  0/0").performClick()
        waitForText("No messages")
        rule.onNodeWithText("Sent").assertExists()
    }

    @Test
    fun searchShowsOnlyMatchingMail() {
        val vm = open("ada@example.com")
        server.deliverMail("ada@example.com", "bo@outside.example", "Quarterly report", "numbers")
        server.deliverMail("ada@example.com", "bo@outside.example", "Lunch", "at noon")
        // Refreshing before show means the list is already loaded when the screen appears.
        kotlinx.coroutines.runBlocking { vm.refresh() }
        show(vm)
        waitForText("Lunch")
        rule.onNodeWithText("Search mail").performTextInput("quarterly")
        // The field is found by the text typed into it, and the IME action submits the search.
        rule.onNodeWithText("quarterly").performImeAction()
        waitFor { vm.state.value.isShowingSearch }
        rule.onNodeWithText("Quarterly report").assertExists()
        rule.onNodeWithText("Lunch").assertDoesNotExist()
    }

    @Test
    fun aSendToNoValidRecipientShowsTheMessageAndKeepsNoDraft() {
        val vm = open("ada@example.com")
        show(vm)
        rule.onNodeWithText("✎").performClick()
        // With an empty form the Send button is disabled.
        rule.onNodeWithText("Send").assertIsNotEnabled()
        rule.onNodeWithText("To").performTextInput("bob")
        rule.onNodeWithText("Subject").performTextInput("Hi")
        rule.onNodeWithText("Send").performClick()
        // "bob" is rejected as an address, and the error text is shown.
        waitForText("Failed to send: Not a valid address: bob")
        rule.onNodeWithText("New Message").assertExists()
        // After the failed send, the composer stays open and no draft is left on the server.
        assertTrue(server.mailIn("ada@example.com", "drafts").isEmpty())
    }

    @Test
    fun openAMessagePreviewItsImageAndSaveIt() {
        val vm = open("ada@example.com")
        // A real 4x4 PNG is encoded with ImageIO, so the bytes saved later can be compared
        // exactly.
        val png = ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        server.deliverMail("ada@example.com", "bo@outside.example", "Photo", "Look at this", files = listOf(MailFile("cat.png", "image/png", png)))
        val saved = ByteArrayOutputStream()
        // Writes to saveTarget through the content resolver land in saved.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver).registerOutputStream(saveTarget, saved)
        show(vm)
        kotlinx.coroutines.runBlocking { vm.refresh() }
        waitForText("Photo")
        rule.onNodeWithText("Photo").performClick()
        waitForText("Look at this")
        rule.onNodeWithText("Reply All").assertExists()

        rule.onNodeWithText("View").performClick()
        waitForText("Done")
        rule.onNodeWithText("Done").performClick()
        // Done clears the preview in the view model's state.
        waitFor { vm.state.value.preview == null }

        rule.onNodeWithText("Save").performClick()
        waitFor { saved.size() > 0 }
        // The saved file matches the attachment byte for byte, and no error was recorded.
        assertArrayEquals(png, saved.toByteArray())
        assertEquals(null, vm.state.value.error)
    }
}
