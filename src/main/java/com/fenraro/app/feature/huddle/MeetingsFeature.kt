/*
 * Adds a meetings entry to the workspace menu and builds its screen from the shared huddle manager
 * and a view model kept per user and workspace. On entry it fetches the workspace's active
 * huddles, loads the view model unless it has already loaded, and feeds it a filtered realtime
 * stream that is detached on disposal. A private overload supplies the user's name and opens a
 * chosen huddle's channel as a conversation.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fenraro.app.core.realtime.ofType
import com.fenraro.app.feature.registry.FeatureArea
import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.registry.Placement
import com.fenraro.app.feature.sidebar.ConversationRef

/**
 * Meetings: the voice huddles overview for a workspace, listed in the
 * workspace menu.
 */
object MeetingsFeature : FeatureArea {
    override val id = "meetings"
    override val title = "Meetings"
    override val glyph = "📞"
    override val placement = Placement.WORKSPACE_MENU
    override val order = 30

    @Composable
    override fun Content(context: FeatureContext, onBack: () -> Unit) {
        val huddles = context.container.huddles
        // The factory runs only when no view model exists yet for this key, so its workspace id
        // always matches the key.
        val huddleViewModel: MeetingsViewModel = viewModel(
            // One view model per user and workspace.
            key = "meetings-${context.user.id}-${context.workspace.id}",
            factory = MeetingsViewModel.factory(
                api = context.container.apiClient,
                workspaceId = context.workspace.id,
                isWorkspaceChannel = workspaceCallChannels(huddles, context.workspace.id),
            ),
        )

        // Keyed on the workspace id, so switching workspaces fetches again.
        LaunchedEffect(context.workspace.id) {
            huddles.fetchActiveHuddles(context.workspace.id)
        }
        LaunchedEffect(huddleViewModel) {
            // The hasLoaded check stops a view model that was kept from an earlier visit from
            // reloading.
            if (!huddleViewModel.state.value.hasLoaded) huddleViewModel.load()
        }

        DisposableEffect(huddleViewModel) {
            // Only events whose types are in REFRESH_EVENTS reach the view model.
            huddleViewModel.attach(context.realtime.events.ofType(*MeetingsViewModel.REFRESH_EVENTS.toTypedArray()))
            onDispose { huddleViewModel.detach() }
        }

        MeetingsScreen(
            viewModel = huddleViewModel,
            callManager = huddles,
            context = context,
            onBack = onBack,
        )
    }
}

/** The meetings screen for the shell's workspace and user; a conversation opens in the shell. */
@Composable
private fun MeetingsScreen(viewModel: MeetingsViewModel, callManager: HuddleManager, context: FeatureContext, onBack: () -> Unit) {
    // Falls back to the email, then to an empty name.
    val myName = context.user.displayName ?: context.user.email.orEmpty()
    // A huddle with no channel opens nothing.
    MeetingsScreen(viewModel, callManager, context.workspace.id, myName, { s ->
        s.channel?.let { context.openConversation(ConversationRef(it, MeetingLabels.label(s, myName), s.isDirect)) }
    }, onBack)
}
