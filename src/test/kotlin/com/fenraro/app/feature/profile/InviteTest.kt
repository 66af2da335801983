/*
 * Tests workspace invites end to end: an owner and a guest are two SignedIn clients of one
 * StandInServer, and their calls run on a Default-dispatcher scope. The Compose rule renders
 * InviteScreen, and await polls view-model state while letting Compose settle between polls. The
 * owner's view model creates, lists and revokes invites. The guest's view model, built without a
 * workspace id, previews a link or code and then confirms the join, and the test checks the result
 * in the server's workspace roles.
 */
package com.fenraro.app.feature.profile

import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fenraro.stub.StandInServer
import com.fenraro.stub.addWorkspace
import com.fenraro.stub.profileData
import com.fenraro.stub.workspaceData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Workspace invites: create, list and revoke; preview and join by link or code. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InviteTest {
    @get:Rule val rule = createComposeRule()
    private val server = StandInServer().start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val owner = SignedIn(server, scope, "owner@example.com", "Olga")
    private val guest = SignedIn(server, scope, "guest@example.com", "Gus")
    /**
     * addWorkspace returns an id, and the live workspace record is looked up from it so that its
     * roles can be read after the guest joins.
     */
    private val ws = server.workspaceData.workspaces.getValue(server.addWorkspace("Acme", owner.user.id))

    /**
     * The client scope is cancelled before the server closes, so no request is in flight against a
     * closed server.
     */
    @After fun tearDown() { scope.cancel(); server.close() }

    @Test
    fun ownerCreatesListsAndRevokesAndAGuestJoinsByLink() {
        // The base URL is passed as a function, and inviteUrl builds links from it.
        val ownerVm = WorkspaceInviteViewModel(owner.api, ws.id, { owner.config.baseUrl })
        rule.setContent { InviteScreen(ownerVm, onBack = {}, onScanQr = {}) }
        rule.await { ownerVm.state.value.let { !it.isLoading && it.error == null } }
        rule.onNodeWithText("No active invites").assertExists()
        rule.onNodeWithText("Create Invite").performClick()
        rule.await { ownerVm.state.value.invites.size == 1 }
        val invite = ownerVm.state.value.invites.single()
        // A newly created invite allows 10 uses.
        assertEquals(10, invite.maxUses)
        val link = ownerVm.inviteUrl(invite)
        assertEquals("${owner.config.baseUrl}/invite/${invite.code}", link)

        // The guest's view model has a null workspace id, because it joins a workspace rather than
        // managing one.
        val guestVm = WorkspaceInviteViewModel(guest.api, null, { guest.config.baseUrl })
        rule.runOnIdle { guestVm.preview(link, fromScanner = false) }
        rule.await { guestVm.state.value.pendingJoin != null }
        // The preview resolves the code to the workspace name and the inviter's name before
        // anything is joined.
        assertEquals(PendingJoin(invite.code, "Acme", "Olga"), guestVm.state.value.pendingJoin)
        rule.runOnIdle { guestVm.confirmJoin() }
        rule.await { guestVm.state.value.joined }
        assertTrue(guest.user.id in ws.roles)

        // Revoke may sit below the visible area, so the list is scrolled until it appears.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Revoke"))
        rule.onNodeWithText("Revoke").performClick()
        // The wait covers both the local list and the server's stored invites, so the revoke must
        // have reached the server.
        rule.await { ownerVm.state.value.invites.isEmpty() && server.profileData.invites.isEmpty() }
    }

    @Test
    fun aBareCodeJoinsFromTheScreenButAnotherHostsLinkIsRefusedWithoutARequest() {
        val code = server.profileData.let { d ->
            val i = com.fenraro.stub.ProfileData.Invite("abc123XYZ", ws.id, owner.user.id, 0, "2999-01-01T00:00:00Z")
            d.invites[i.code] = i
            i.code
        }
        val vm = WorkspaceInviteViewModel(guest.api, null, { guest.config.baseUrl })
        rule.setContent { InviteScreen(vm, onBack = {}, onScanQr = {}) }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Invite link"))
        // The link has the right path and code but a different host.
        rule.onNodeWithText("Invite link").performTextInput("https://evil.example/invite/$code")
        // Requests are cleared after typing, so only what Join sends is counted.
        server.requests.clear()
        rule.await { !vm.state.value.isLoading }
        rule.onNodeWithText("Join").performClick()
        rule.await { vm.state.value.error != null }
        assertEquals("That doesn't look like an invite link for this server.", vm.state.value.error)
        // An empty request log shows that the link was refused on the device, before anything was
        // sent.
        assertTrue(server.requests.isEmpty())

        // A bare code is accepted when it is typed rather than scanned.
        rule.runOnIdle { vm.preview(code, fromScanner = false) }
        rule.await { vm.state.value.pendingJoin != null }
        rule.onNodeWithText("Join Acme?").assertExists()
        rule.onNodeWithText("Invited by Olga.").assertExists()
        rule.runOnIdle { vm.confirmJoin() }
        // Either the view model's flag or the server's role list counts as a completed join.
        rule.await { vm.state.value.joined || guest.user.id in ws.roles }
        assertNull(vm.state.value.error)
        // A scanned bare code is refused: it must be a link on this server.
        assertNull(WorkspaceInviteViewModel.extractInviteCode(code, "127.0.0.1:1", allowBareCode = false))
    }
}
