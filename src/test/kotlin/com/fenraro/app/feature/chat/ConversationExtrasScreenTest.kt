/*
 * Renders the shell's ConversationScreen on a full AppContainer whose server domain is set to the
 * StandInServer, with a user signed in through the real auth repository. Each test seeds the
 * workspace, channels, messages and files directly into the server and calls show to compose the
 * screen. It then drives gestures and checks the result on both sides: UI nodes, and the server's
 * stored state or request log. The first test covers the long-press action sheet, reactions, pins,
 * link previews, inline images and channel details. The second covers audio playback and the image
 * viewer's share and save, observed through Robolectric shadows of the media player, started
 * activities and content resolver inserts.
 */
package com.fenraro.app.feature.chat

import android.content.Intent
import android.provider.MediaStore
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.shell.ConversationScreen
import com.fenraro.app.feature.sidebar.ConversationRef
import com.fenraro.stub.StandInPushProvider
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addChannel
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.chat
import com.fenraro.stub.seedFile
import com.fenraro.stub.seedLinkPreview
import com.fenraro.stub.seedMessage
import com.fenraro.stub.workspaceData
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The whole conversation screen (through the shell's wrapper) on a real container against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConversationExtrasScreenTest {
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer().start()

    /**
     * isForeground is fixed to true and the push provider is built on the same server. setDomain
     * runs inside also, so the domain is set before the field that logs in uses the container.
     */
    private val container = AppContainer(
        ApplicationProvider.getApplicationContext(), isForeground = flowOf(true),
        sessionStore = InMemorySessionStore(), pushProvider = { StandInPushProvider(server) },
    ).also { it.serverConfig.setDomain(server.domain) }
    /**
     * Field initializers run in declaration order, so the domain is already set when the account
     * is created and logged in. The returned user is then used by show and by the seeding calls in
     * each test.
     */
    private val user = runBlocking { server.addAccount("ann@example.com", "password1", "Ann"); container.authRepository.login("ann@example.com", "password1") }

    @After fun tearDown() = server.close()

    /** The conversation as the shell shows it, on the signed-in container. */
    private fun show(ws: String, channel: String) = rule.setContent {
        MaterialTheme {
            ConversationScreen(
                container = container, user = user, workspace = Workspace(ws, "Acme", myRole = "owner"),
                conversation = ConversationRef(channel, "general", false), memberName = { it }, onBack = {},
            )
        }
    }

    @Test
    fun actionSheetPinsEmojiPreviewsImagesAndChannelInfo() {
        val bob = server.addAccount("bob@example.com", "password1", "Bob")
        // Bob is added to the workspace and, below, appended straight to the channel's member
        // list, so his messages belong there and channel details can list him.
        val ws = server.addWorkspace("Acme", user.id).also { server.addMember(it, bob.id) }
        val general = server.addChannel(ws, "general", user.id).also { server.workspaceData.channels.getValue(it).members += bob.id }
        // The file is attached to a message created in the same expression, so the image renders
        // under a picture.
        server.seedFile(general, bob.id, "cat.png", "image/png", byteArrayOf(1, 2), messageId = server.seedMessage(general, bob.id, "a picture"))
        // The preview is bound to the message whose text is that same link.
        server.seedLinkPreview(server.seedMessage(general, bob.id, "https://example.com/post"), "https://example.com/post", "Launch post", "All about it")
        val theirs = server.seedMessage(general, bob.id, "their words")
        // This is seeded last, so it is the newest message; waiting for it below shows the list
        // has loaded.
        server.seedMessage(general, user.id, "my words")

        show(ws, general)
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("my words").assertExists() }.isSuccess }
        // Link previews show under their message; images load inline (with the bearer: the stand-in refuses others).
        rule.onNodeWithTag("messages").performScrollToNode(hasText("Launch post"))
        rule.onNodeWithTag("messages").performScrollToNode(hasText("a picture"))
        // The inline image load is proven by the server's request log, not by what is drawn.
        rule.waitUntil(10_000) { server.requests.any { it.startsWith("GET /api/v1/files/") } }
        rule.onNodeWithTag("messages").performScrollToNode(hasText("my words"))

        // Someone else's message: no edit or delete; one's own: both.
        rule.onNodeWithText("their words").performTouchInput { longClick() }
        rule.onNodeWithText("Pin").assertExists()
        rule.onNodeWithText("Edit").assertDoesNotExist()
        rule.onNodeWithText("Delete").assertDoesNotExist()
        // Any emoji from the picker becomes a reaction.
        rule.onNodeWithText("Add reaction…").performClick()
        // runCatching turns the failed lookup into false, so waitUntil keeps polling until the
        // picker shows this emoji.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("😇").assertExists() }.isSuccess }
        rule.onNodeWithText("😇").performClick()
        // The server stores reactions as triples whose third element is the emoji, so the picked
        // emoji must appear there on their message.
        rule.waitUntil(10_000) { server.chat.find(theirs)!!.reactions.any { it.third == "😇" } }

        rule.onNodeWithText("their words").performTouchInput { longClick() }
        // The sheet is reopened on their words and the message is pinned; the server's pinned flag
        // confirms the request was made.
        rule.onNodeWithText("Pin").performClick()
        rule.waitUntil(10_000) { server.chat.find(theirs)!!.pinned }
        rule.onNodeWithText("my words").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").assertExists()
        rule.onNodeWithText("Delete").assertExists()
        // Ann's own message is not pinned yet, so the sheet offers Pin rather than Unpin, and it
        // is pinned next.
        rule.onNodeWithText("Unpin").assertDoesNotExist()
        rule.onNodeWithText("Pin").performClick()

        // The pinned list opens and a row jumps to its message.
        rule.onNodeWithText("📌", substring = true).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Unpin").fetchSemanticsNodes().size == 2 }
        // Index 1 takes the second node with this text; the wait below confirms that clicking it
        // closed the pinned list.
        rule.onAllNodesWithText("their words")[1].performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Pinned messages").fetchSemanticsNodes().isEmpty() }

        // The title opens the channel's details with its members.
        rule.onNodeWithText("# general").performClick()
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Bob").assertExists() }.isSuccess }
        rule.onNodeWithText("Ann").assertExists()
    }

    @Test
    fun theImageViewerSharesAndSavesAndAnAudioAttachmentPlays() {
        val ws = server.addWorkspace("Acme", user.id)
        val general = server.addChannel(ws, "general", user.id)
        server.seedFile(general, user.id, "cat.png", "image/png", byteArrayOf(1, 2), messageId = server.seedMessage(general, user.id, "a picture"))
        server.seedFile(general, user.id, "note.mp3", "audio/mpeg", byteArrayOf(3), messageId = server.seedMessage(general, user.id, "a voice note"))
        server.seedFile(general, user.id, "lost.mp3", "audio/mpeg", byteArrayOf(4), messageId = server.seedMessage(general, user.id, "a lost note"))
        // The first file the player is given, the lost note's (tapped first), can't be read.
        var opened = 0
        // opened counts the files prepared by the player. The first call returns null, so that
        // file can't be read; later calls report a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { if (opened++ == 0) null else ShadowMediaPlayer.MediaInfo(1_000, 0) }
        show(ws, general)
        // There is one Play button per audio attachment, so two for the two seeded audio files.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("▶ Play").fetchSemanticsNodes().size == 2 }
        // Index 1 is tapped first. As the comment above says, that is the lost note, whose player
        // gets no media info, so both buttons still read Play afterwards.
        rule.onAllNodesWithText("▶ Play")[1].performClick()
        rule.onAllNodesWithText("▶ Play").assertCountEquals(2)
        // This is the second file the player opens, so it plays and its button switches to Pause.
        rule.onAllNodesWithText("▶ Play")[0].performClick()
        rule.onNodeWithText("⏸ Pause").assertExists()

        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The image is found by its content description, its file name. The viewer shows 1 / 1
        // because the channel holds one image.
        rule.onNodeWithContentDescription("cat.png").performClick()
        rule.onNodeWithText("1 / 1").assertExists()
        rule.onNodeWithText("Share").performClick()
        // The test waits until an activity is started, then checks it is a chooser wrapping an
        // intent typed with the image's MIME type.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/png", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // The wait allows Save to be disabled at first and clicks it only once it is enabled.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Save").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Save").performClick()
        // Saving is verified through the shadow content resolver's recorded inserts, matched by
        // display name.
        rule.waitUntil(10_000) { shadowOf(app.contentResolver).insertStatements.any { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == "cat.png" } }
    }
}
