/*
 * Renders ConversationScreen for an agent DM under Robolectric and checks that one bot reply
 * holding many fenced widget blocks shows as widgets. The test signs in through a real
 * AppContainer, seeds the workspace, agent DM, an image file and the reply on the StandInServer,
 * then tags the reply with the bot's app id. It waits for the reply's text, checks that no fence
 * text leaks, looks up one rendered label per widget, waits for the image download request, and
 * finally taps Directions to read the intent the app starts.
 */
package com.fenraro.app.feature.widgets

import android.app.Application
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.InMemorySessionStore
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.shell.ConversationScreen
import com.fenraro.app.feature.sidebar.ConversationRef
import com.fenraro.stub.StandInPushProvider
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addAgentDm
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.chat
import com.fenraro.stub.seedFile
import com.fenraro.stub.seedMessage
import com.fenraro.stub.workspaceData
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An agent's reply with widget blocks, shown in its conversation on a real container against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AgentWidgetsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer().start()

    @After fun tearDown() = server.close()

    /**
     * Wraps JSON in a fence tagged sharepad; the screen must turn these fences into widgets, so
     * the tag text never shows.
     */
    private fun block(json: String) = "```sharepad\n$json\n```"

    @Test
    fun everyWidgetKindOfAnAgentReplyShowsInTheConversation() {
        val container = AppContainer(
            ApplicationProvider.getApplicationContext(), isForeground = flowOf(true),
            sessionStore = InMemorySessionStore(), pushProvider = { StandInPushProvider(server) },
        )
        container.serverConfig.setDomain(server.domain)
        // The account must exist on the server before login; user is the signed-in User.
        val user = runBlocking { server.addAccount("ann@example.com", "password1", "Ann"); container.authRepository.login("ann@example.com", "password1") }
        val ws = server.addWorkspace("Acme", user.id)
        // The DM and bot come back as a pair; messages must be authored by the bot's own user id,
        // looked up from the server's bots.
        val (dm, botId) = server.addAgentDm(ws, user.id, "Helper")
        val botUser = server.workspaceData.bots.getValue(botId).userId
        // A two-byte PNG attached to the DM, referenced below by the image block's download path.
        val chart = server.seedFile(dm, botUser, "chart.png", "image/png", byteArrayOf(1, 2))
        val reply = server.seedMessage(dm, botUser, listOf(
            "Here is the summary.",
            block("""{"type":"list","title":"Plan","ordered":true,"items":["Draft","Review"]}"""),
            block("""{"type":"progress","bars":[{"label":"Build","value":130}]}"""),
            block("""{"type":"kpi","metrics":[{"label":"Revenue","value":"12k","unit":"EUR","trend":"up","delta":"+4%"}]}"""),
            block("""{"type":"timeline","events":[{"label":"Kickoff","time":"Mon"}]}"""),
            block("""{"type":"checklist","items":[{"label":"Write tests","checked":true}]}"""),
            block("""{"type":"map","title":"Walk","profile":"walking","route_summary":"1.2 km","steps":["Head north"],
                "markers":[{"longitude":13.40,"latitude":52.52,"label":"Cafe"},{"longitude":13.41,"latitude":52.53,"label":"Park"}],
                "route_geometry":{"coordinates":[[13.40,52.52],[13.41,52.53]]}}"""),
            block("""{"type":"cards","cards":[{"title":"Tip","body":"Drink water"}]}"""),
            block("""{"type":"poll","question":"Lunch?","options":[{"label":"Pizza","votes":3},"Salad"]}"""),
            block("""{"type":"email","subject":"Offer","messages":[{"from":"bob@x.com","body":"See attached","collapsed":true}]}"""),
            block("""{"type":"image","url":"/api/v1/files/$chart/download","caption":"Sales chart"}"""),
            block("""{"type":"music","track":"Blue Train","artist":"Coltrane","links":{"spotify":"https://open.spotify.com/t/1"}}"""),
            block("""{"type":"webpage","title":"Docs","url":"https://example.com/docs"}"""),
            block("""{"type":"quote","text":"Less is more","attribution":"Mies"}"""),
            block("""{"type":"table","columns":["City","Pop"],"rows":[["Berlin","3.7M"]]}"""),
            block("""{"type":"contact","name":"Ada Lovelace","role":"Engineer","deal":{"name":"Engines","value":"10k","stage":"won"}}"""),
        ).joinToString("\n"))
        // Marks the reply with the bot's app id in its extra fields, under the chat lock the
        // server also uses.
        synchronized(server.chat) { server.chat.find(reply)!!.extra["bot_app_id"] = JsonPrimitive(botId) }

        rule.setContent {
            // As MainActivity provides it to the signed-in shell.
            CompositionLocalProvider(LocalWidgetImageLoader provides container.imageLoader) {
                MaterialTheme {
                    ConversationScreen(
                        container = container, user = user, workspace = Workspace(ws, "Acme", myRole = "owner"),
                        conversation = ConversationRef(dm, "Helper", true), memberName = { it }, onBack = {},
                    )
                }
            }
        }
        // assertExists throws until the reply's first line shows; runCatching turns that into a
        // boolean for up to 20 seconds.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithText("Here is the summary.").assertExists() }.isSuccess }
        rule.onNodeWithText("sharepad", substring = true).assertDoesNotExist()
        // One rendered label per widget: the progress value 130 shows as 100%, and the poll's 3
        // votes all sit on Pizza, so Pizza reads 3 (100%) and the bare string option Salad reads 0
        // (0%).
        listOf(
            "1. Draft", "Build  100%", "12k EUR", "Kickoff", "Write tests", "1.2 km", "📍 Cafe", "Tip", "Pizza  3 (100%)", "Salad  0 (0%)",
            "bob@x.com", "Sales chart", "Blue Train", "Spotify", "Open page", "“Less is more”", "Berlin", "Ada Lovelace", "Deal: Engines — 10k (won)",
        ).forEach { rule.onNodeWithText(it).assertExists() }
        // The email message was seeded with collapsed true, so its body stays hidden.
        rule.onNodeWithText("See attached").assertDoesNotExist()
        // The image loads through the app's loader (the stand-in refuses it without the bearer).
        rule.waitUntil(10_000) { server.requests.any { it.startsWith("GET /api/v1/files/$chart/download") } }

        // The map draws without tiles; its links hand off to a maps app.
        rule.onNodeWithTag("map", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Directions").performSemanticsAction(SemanticsActions.OnClick)
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // origin and destination are the Cafe and Park markers, also the route's two ends, written
        // latitude first, with 13.40 printed as 13.4; travelmode comes from the "walking" profile.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=52.52,13.4&destination=52.53,13.41&travelmode=walking", started.dataString)
    }
}
