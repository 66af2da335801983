/*
 * Drives ChannelListViewModel for three signed-in clients of one StandInServer workspace and
 * checks the sidebar state it builds from fetches and from live socket events. Each test seeds
 * channels, DMs, messages, agents or apps on the server directly, then calls the view model as one
 * user and asserts on vm.state.value or on the server's stored data. The workspace is built during
 * construction: ada owns it, bo is a member and cy joins as a guest. setUp must install the
 * single-thread main dispatcher before any view model runs, and tearDown undoes it and closes the
 * executor, scope and server.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.core.auth.AppAuthUrl
import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addApp
import com.fenraro.stub.appsStore
import com.fenraro.stub.addChannel
import com.fenraro.stub.addMember
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.deliverMessage
import com.fenraro.stub.workspaceData
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** The sidebar's view models against the stand-in server. */
@OptIn(ExperimentalCoroutinesApi::class)
class ChannelListViewModelTest {
    /**
     * Installed as Dispatchers.Main in setUp, so view model work meant for the main thread runs on
     * a real thread while the test body blocks in runBlocking.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; the live socket test's
     * PhoenixSocket runs here, and tearDown cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Started in the initializer because the clients below register and sign in against it as they
     * are constructed.
     */
    private val server = StandInServer().start()
    private val ada = SidebarClient(server, "ada@example.com", "Ada")
    private val bo = SidebarClient(server, "bo@example.com", "Bo")
    private val cy = SidebarClient(server, "cy@example.com", "Cy")
    /**
     * cy gets the "guest" role, which is why the first test finds Cy under guests and only Bo
     * under people.
     */
    private val ws = server.addWorkspace("Acme", ada.userId).also {
        server.addMember(it, bo.userId); server.addMember(it, cy.userId, "guest")
    }

    @Before fun setUp() = Dispatchers.setMain(main)
    /**
     * Main is reset before its executor is closed.
     */
    @After fun tearDown() { Dispatchers.resetMain(); main.close(); scope.cancel(); server.close() }

    /**
     * Polls every 20 ms and throws a timeout after 10 seconds; used where results arrive through
     * the socket or background work rather than from the awaited call.
     */
    private suspend fun until(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(20) }

    @Test
    fun chatsTabDataChannelsDmsPeopleGuestsAndUnreadCounts() = runBlocking {
        val general = server.addChannel(ws, "general", ada.userId)
        server.addChannel(ws, "secret", bo.userId, type = "private") // not Ada's
        val mine = server.addChannel(ws, "leads", ada.userId, type = "private")
        // bo creates the DM naming ada, so it appears in ada's fetch with bo as the other member.
        val dm = bo.viewModel().createDM(ws, listOf(ada.userId))
        // One message in general and two in the DM give the expected totals: totalChannelUnread 1
        // and totalHumanDMUnread 2.
        server.deliverMessage(general, bo.userId, "hi")
        server.deliverMessage(dm.id, bo.userId, "hello")
        server.deliverMessage(dm.id, bo.userId, "there")

        val vm = ada.viewModel()
        vm.fetchAll(ws)
        val s = vm.state.value
        assertEquals(ws, s.workspaceId)
        assertEquals(listOf("general"), s.publicChannels.map { it.name })
        assertEquals(listOf(mine), s.privateChannels.map { it.id })
        // title takes the viewer's id; for ada the DM is titled with the other member's name.
        assertEquals("Bo", s.dms.single().title(ada.userId))
        // people also takes the viewer's id and yields only Bo: ada is left out and cy sits under
        // guests.
        assertEquals(listOf("Bo"), s.people(ada.userId).map { it.displayName })
        assertEquals(listOf("Cy"), s.guests.map { it.displayName })
        assertEquals(1, s.totalChannelUnread)
        assertEquals(2, s.totalHumanDMUnread)
        // Counts unread in the DM shared with bo, matching the two messages he sent.
        assertEquals(2, s.unreadForUser(bo.userId, ada.userId))

        // Opening the DM reads it.
        vm.showConversation(ConversationRef(dm.id, "Bo", isDM = true))
        vm.onConversationVisible(dm.id)
        assertEquals(0, vm.state.value.unreadCount(dm.id))
        assertEquals(dm.id, vm.state.value.openConversation?.id)
    }

    @Test
    fun unreadCountsAndNewDmsUpdateLiveFromTheSocket() = runBlocking {
        val general = server.addChannel(ws, "general", ada.userId)
        val vm = ada.viewModel()
        vm.fetchAll(ws)
        // Token, socket URL and user id are read through lambdas from ada's client, so the socket
        // always sees the current session.
        val socket = PhoenixSocket(OkHttpSocketTransportFactory(), { ada.store.accessToken }, { ada.config.webSocketUrl }, { ada.userId }, scope)
        // Attached before connect, so events sent as soon as the socket joins reach the view
        // model.
        vm.attach(socket.events)
        socket.connect()
        // Waits for the server to record two joined topics on a socket before any push is
        // expected.
        until { server.sockets.any { it.joined.size == 2 } }
        // Joining the user topic resyncs the sidebar; let that reload finish first.
        until { server.requests.count { it.endsWith("/unread-summary") } == 2 && !vm.state.value.isLoading }

        // Sent only after the resync has finished, so the count can reach 1 only through a socket
        // event.
        server.deliverMessage(general, bo.userId, "one")
        until { vm.state.value.unreadCount(general) == 1 }

        // Bo starts a group DM with Ada and Cy: it shows up for Ada at once.
        val group = bo.viewModel().createDM(ws, listOf(ada.userId, cy.userId))
        until { vm.state.value.dms.any { it.id == group.id } }
        // first() is the new group because the newest DM is listed first, as the DM test below
        // also expects.
        assertTrue(vm.state.value.dms.first().isGroup(ada.userId))

        // The conversation on screen does not count.
        vm.onConversationVisible(general)
        // general is on screen, so "two" must not raise its count while "three" raises the
        // group's; waiting for the group's count gives "two" time to arrive before general is
        // checked.
        server.deliverMessage(general, bo.userId, "two")
        server.deliverMessage(group.id, bo.userId, "three")
        until { vm.state.value.unreadCount(group.id) == 1 }
        assertEquals(0, vm.state.value.unreadCount(general))
        vm.detach()
        socket.disconnect()
    }

    @Test
    fun createChannelNormalizesTheNameAndATakenNameIsRecognized() = runBlocking {
        val vm = ada.viewModel()
        vm.fetchAll(ws)
        // Spaces at both ends are dropped, letters lowercased, punctuation removed and inner
        // spaces turned into hyphens: "  Launch Plans!! 2026 " becomes "launch-plans-2026".
        val ch = vm.createChannel(ws, "  Launch Plans!! 2026 ", "Q3", isPrivate = true)
        assertEquals("launch-plans-2026", ch.name)
        assertEquals("private", ch.type)
        assertEquals(listOf(ch.id), vm.state.value.privateChannels.map { it.id })
        // A differently written name that normalizes to the same slug is rejected; fail() is
        // reached only if no ApiException is thrown.
        try {
            vm.createChannel(ws, "launch plans 2026", "", isPrivate = false); fail()
        } catch (e: ApiException) {
            assertTrue(e.isChannelNameTakenError())
        }
    }

    @Test
    fun messageAMemberOpensTheSameDmAndANewDmTakesSeveralPeople() = runBlocking {
        val vm = ada.viewModel()
        vm.fetchAll(ws)
        val first = vm.createDM(ws, listOf(bo.userId))
        // Asking again for the same member returns the existing DM instead of a second one.
        val again = vm.createDM(ws, listOf(bo.userId))
        assertEquals(first.id, again.id)
        val group = vm.createDM(ws, listOf(bo.userId, cy.userId))
        // The creator counts as a member, so two named users give three.
        assertEquals(setOf(ada.userId, bo.userId, cy.userId), group.members!!.map { it.userId }.toSet())
        assertEquals(listOf(group.id, first.id), vm.state.value.dms.map { it.id })
    }

    @Test
    fun leaveGroupDmCloseDmAndNotificationMode() = runBlocking {
        val vm = ada.viewModel()
        vm.fetchAll(ws)
        val one = vm.createDM(ws, listOf(bo.userId))
        val group = vm.createDM(ws, listOf(bo.userId, cy.userId))

        // leaveDM returns null on success and a non-null value on failure, as these two assertions
        // show.
        assertNotNull(vm.leaveDM(one.id)) // a 1:1 DM cannot be left
        assertNull(vm.leaveDM(group.id))
        assertFalse(server.workspaceData.dms.getValue(group.id).members.contains(ada.userId))

        vm.closeDM(one.id)
        // Polled because closedBy on the server may update after closeDM returns.
        until { ada.userId in server.workspaceData.dms.getValue(one.id).closedBy }
        vm.fetchDMs(ws)
        // The closed DM is dropped from the refetched list and the group was left above, so none
        // remain.
        assertTrue(vm.state.value.dms.isEmpty())

        assertNull(vm.setNotifyMode(one.id, NotifyMode.MENTIONS))
        // The server keys notify settings by (user id, conversation id); the mode is stored as its
        // lowercase name.
        assertEquals(false to "mentions", server.workspaceData.notify[ada.userId to one.id])
        assertEquals(NotifyMode.MENTIONS, vm.state.value.notifyMode(one.id))
        // Ada is no longer in the group: the save fails and the mode rolls back.
        assertNotNull(vm.setNotifyMode(group.id, NotifyMode.MUTED))
        assertEquals(NotifyMode.ALL, vm.state.value.notifyMode(group.id))
    }

    @Test
    fun createAnAgentFromTheServersModelsThenRemoveIt() = runBlocking {
        server.workspaceData.serverModels[ws] = listOf("llama3", "qwen3.5")
        // The third element of each Triple decides whether a provider is offered: only "openai",
        // marked true, follows SERVER_PROVIDER in the list.
        server.workspaceData.llmProviders[ws] = listOf(Triple("openai", listOf("gpt-x"), true), Triple("nokey", listOf("m"), false))
        val sidebar = ada.viewModel()
        // onCreated refetches the sidebar's members so its agents list shows the new bot.
        val create = CreateAgentViewModel(ada.api, ws, onCreated = { sidebar.fetchMembers(ws) })
        sidebar.fetchAll(ws)
        create.fetchModels()
        val s = create.state.value
        assertEquals(listOf(SERVER_PROVIDER, "openai"), s.providers.map { it.id })
        assertEquals("qwen3.5", s.model)
        create.setProvider("openai")
        // Switching provider replaces the model with that provider's only model.
        assertEquals("gpt-x", create.state.value.model)
        create.setName("Helper")

        val botUser = create.createAgent()
        assertNotNull(botUser)
        val agent = sidebar.state.value.agents.single()
        assertEquals("Helper" to "gpt-x", agent.displayName to agent.botLlmModel)
        // Agents are kept out of people.
        assertTrue(sidebar.state.value.people(ada.userId).none { it.userId == botUser })

        // bo's attempt returns false and leaves the agent in place for ada's delete.
        assertFalse(bo.viewModel().deleteAgent(ws, botUser!!)) // not Bo's agent
        assertTrue(sidebar.deleteAgent(ws, botUser))
        assertTrue(sidebar.state.value.agents.isEmpty())
    }

    @Test
    fun appsListAndTheIframeToken() = runBlocking {
        server.addApp(ws, "wiki", "wiki")
        val vm = ada.viewModel()
        vm.fetchAll(ws)
        vm.fetchApps(ws)
        val app = vm.state.value.apps.single()
        assertEquals("Wiki", app.displayName)
        // authenticatedUrl adds a token under AppAuthUrl.DEFAULT_PARAM; the server maps that token
        // to ada's id and the app's host, which the next line checks.
        val url = AppAuthUrl(ada.api).authenticatedUrl(app.url!!)!!.toHttpUrl()
        val token = url.queryParameter(AppAuthUrl.DEFAULT_PARAM)
        assertEquals(ada.userId to app.url!!.toHttpUrl().host, server.appsStore.appTokens[token])
    }
}
