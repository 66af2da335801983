package com.fenraro.app.feature.sidebar

import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.feature.registry.FeatureArea
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared sidebar context: session state, the view model and the navigation
 * callbacks, bundled instead of threaded through as a dozen parameters.
 */
class SidebarEnv(
    val container: AppContainer,
    val user: User,
    val workspace: Workspace,
    val workspaceCount: Int,
    val offline: Boolean,
    val vm: ChannelListViewModel,
    val workspaceFeatures: List<FeatureArea>,
    val onOpenFeature: (FeatureArea) -> Unit,
    val onOpenSwitcher: () -> Unit,
    val openPage: (SidebarPage) -> Unit,
    val scope: CoroutineScope,
    val showError: (String) -> Unit,
) {
    /** Every navigation path hands off a [ConversationRef] to [vm]. */
    fun open(ref: ConversationRef) = vm.showConversation(ref)

    /**
     * The title is computed relative to the current user's id, so each side sees the other
     * member's name.
     */
    fun openDM(dm: DMChannel) {
        open(ConversationRef(dm.id, dm.title(user.id), isDM = true))
    }

    /**
     * "Message User": creates the DM with this member through [vm] and opens it;
     * API failures are reported through [showError].
     */
    fun messageUser(userId: String) {
        // Runs in the caller-supplied scope; cancelling that scope abandons both creation and
        // navigation.
        scope.launch {
            try {
                // Only ApiException is caught; any other failure propagates out of the launched
                // coroutine.
                val dm = vm.createDM(workspace.id, listOf(userId))
                // Reached only after creation succeeds, so a failed create never navigates.
                openDM(dm)
            } catch (e: ApiException) { showError(e.userMessage) }
        }
    }
}
