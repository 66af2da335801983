/*
 * Picks the content for the profile-related sidebar pages and builds each page's view model from
 * the environment's container. Each view model gets a key made from the user or workspace id, so a
 * different user or workspace gets a fresh instance instead of reusing one made with old
 * arguments. The current device id is given as a lambda that asks the e2e service each time it
 * runs. Joining a workspace reports back through onWorkspacesChanged before the sidebar closes.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.feature.chat.ChatServices
import com.fenraro.app.feature.profile.DevicesScreen
import com.fenraro.app.feature.profile.DevicesViewModel
import com.fenraro.app.feature.profile.InviteScreen
import com.fenraro.app.feature.profile.ProfileScreen
import com.fenraro.app.feature.profile.ProfileViewModel
import com.fenraro.app.feature.profile.WorkspaceInviteViewModel

/** The profile area's sidebar pages: the profile, the workspace's invites, joining by invite, devices. */
@Composable
fun ProfileSidebarPage(page: SidebarPage, env: SidebarEnv, onWorkspacesChanged: () -> Unit, onClose: () -> Unit) {
    // Every service below comes from this container.
    val c = env.container
    // The lambda below is passed into view-model factories, and it captures the application
    // context rather than the composition's own context.
    val context = LocalContext.current.applicationContext
    // This runs on each call, so the id reflects the device registration at the time the page asks
    // for it.
    val currentDeviceId = { ChatServices.e2e(c, context).registeredDeviceId(env.user.id) }
    when (page) {
        // The key includes the user id, so a second signed-in user does not receive the first
        // user's ProfileViewModel.
        SidebarPage.PROFILE -> ProfileScreen(
            viewModel(key = "profile-${env.user.id}", factory = ProfileViewModel.factory(c.apiClient, c.authRepository, c.socket, env.user)),
            c.themeManager,
            c.apiClient,
            currentDeviceId,
            onClose,
        )
        // Both invite pages use InviteScreen. The key includes the page, so each gets its own view
        // model. The workspace id is passed only for INVITE and is null for SCAN_INVITE. The base
        // URL is read through a lambda when needed.
        SidebarPage.INVITE, SidebarPage.SCAN_INVITE -> InviteScreen(
            viewModel(
                key = "invite-${env.workspace.id}-$page",
                factory = WorkspaceInviteViewModel.factory(c.apiClient, env.workspace.id.takeIf { page == SidebarPage.INVITE }) { c.serverConfig.baseUrl },
            ),
            onBack = onClose,
            onScanQr = { env.openPage(SidebarPage.SCAN_INVITE) },
            onJoined = { onWorkspacesChanged(); onClose() },
        )
        // The same DevicesScreen as the profile's sub-page, here keyed by user id and closing the
        // sidebar on back.
        SidebarPage.DEVICES -> DevicesScreen(viewModel(key = "devices-${env.user.id}", factory = DevicesViewModel.factory(c.apiClient, currentDeviceId)), onClose)
        else -> Unit
    }
}
