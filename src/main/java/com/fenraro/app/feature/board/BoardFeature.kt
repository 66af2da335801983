package com.fenraro.app.feature.board

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement

/**
 * Board feature area. Available only to non-guest accounts, and placed in the workspace menu.
 */
object BoardFeature : FeatureArea {
    /**
     * The id is also the prefix of the VM key in Content, together with the user id.
     */
    override val id: String = "board"
    override val title: String = "Boards"
    override val glyph: String = "▦"
    override val placement: Placement = Placement.WORKSPACE_MENU
    override val order: Int = 10
    /**
     * Guests never see this area, so Content assumes a signed-in account.
     */
    override fun isAvailable(context: FeatureContext): Boolean = !context.isGuest

    @Composable
    override fun Content(context: FeatureContext, onBack: () -> Unit) {
        // Key the VM by account: switching identity must never reuse another user's board state.
        val vm: BoardViewModel = viewModel(
            key = "board-${context.user.id}",
            factory = BoardViewModel.factory(
                api = context.container.apiClient,
                cache = context.container.diskCache,
                currentUserId = remember(context) { { context.user.id } },
                accountScope = remember(context) { { context.container.accountScope(context.user.id) } },
            ),
        )
        // The VM key and both lambdas read context.user.id, so every piece of board state stays
        // tied to one account.
        BoardScreen(vm = vm, context = context, onBack = onBack)
    }
}

/** The Boards page for the shell's workspace, with live updates from its socket. */
@Composable
fun BoardScreen(vm: BoardViewModel, context: FeatureContext, onBack: () -> Unit) =
    BoardScreen(vm = vm, workspaceId = context.workspace.id, realtime = context.realtime, onBack = onBack)
