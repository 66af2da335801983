/*
 * Builds the trailing action row of the chat top bar from caller-owned state holders, so each
 * button only flips a flag or launches work and the caller reacts. A notification menu appears
 * when a mode is known, and its result is reported through the snackbar host. Exactly one of the
 * agent menu or the huddle call button appears, depending on whether agent tools exist. An
 * overflow button and a pins button follow.
 */
package com.fenraro.app.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.chat.agent.AgentMenu
import com.fenraro.app.feature.chat.agent.AgentSheet
import com.fenraro.app.feature.chat.agent.AgentToolsModel
import com.fenraro.app.feature.huddle.HuddleCallButton
import com.fenraro.app.feature.sidebar.ConversationRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Closes the menu first, so the callback runs with the menu already marked closed.
 */
private fun dismissMenuThen(menuOpen: MutableState<Boolean>, onDismiss: () -> Unit) {
    menuOpen.value = false
    onDismiss()
}

@Composable
private fun RowScope.topBarActions(
    chatViewModel: ChatViewModel,
    notifyMode: NotifyMode?,
    onNotify: suspend (NotifyMode) -> ModeSetOutcome,
    agentTools: AgentToolsModel?,
    agentTitle: String,
    appContainer: AppContainer,
    conversation: ConversationRef,
    workspace: Workspace,
    headerMenuOpen: MutableState<Boolean>,
    agentMenuOpen: MutableState<Boolean>,
    agentSheet: MutableState<AgentSheet?>,
    state: State<ChatState>,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    pinsSheetOpen: MutableState<Boolean>,
) {
    // A null mode hides the menu. Setting a mode suspends, so it runs in the given scope, and each
    // outcome shows its own snackbar.
    if (notifyMode != null) {
        NotifyModeMenu(notifyMode, onSelect = { mode ->
            scope.launch {
                when (val outcome = onNotify(mode)) {
                    ModeSetOutcome.Synced -> snackbarHostState.showSnackbar("Notifications updated")
                    ModeSetOutcome.SavedLocally -> snackbarHostState.showSnackbar("Saved locally — will sync later")
                    is ModeSetOutcome.PermissionDenied -> snackbarHostState.showSnackbar("Permission denied: ${outcome.missing.joinToString { it.manifestName }}")
                }
            }
        })
    }
    // Sync messages from the tools are passed to the snackbar. Picking an item stores the chosen
    // sheet for the caller to open.
    if (agentTools != null) {
        AgentMenu(
            title = agentTitle,
            onSyncTools = { scope.launch { agentTools.sync { msg -> snackbarHostState.showSnackbar(msg) } } },
            onDismiss = { agentMenuOpen.value = false },
            onSelect = { agentSheet.value = it },
        )
    }
    // This is the opposite branch of the check above, so the call button shows only when agent
    // tools are null.
    if (agentTools == null) {
        HuddleCallButton(
            container = appContainer,
            conversationId = conversation.id,
            conversationTitle = conversation.title,
            isDM = conversation.isDM,
            workspaceId = workspace.id,
        )
    }
    IconButton(onClick = { headerMenuOpen.value = true }, content = { Icon(Icons.Default.MoreVert, contentDescription = "Channel actions") })

    // Opens the sheet and starts the pin fetch in one tap. The label adds the pin count only when
    // the list is non-empty, so three pins show as "📌3".
    IconButton(onClick = {
        pinsSheetOpen.value = true
        chatViewModel.fetchPinsAsync()
    }) {
        Text(
            text = if (state.value.pinnedIds.isEmpty()) "📌" else "📌${state.value.pinnedIds.size}",
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
