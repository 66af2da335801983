/*
 * Renders the open conversation by forwarding each parameter to ChatScreen, renaming two of them:
 * mode becomes notifyMode and saveNotifyMode becomes onSaveNotifyMode. Callers that pass only the
 * required arguments get a new ChatDirectory, a conversation switch that does nothing, no
 * notification for any conversation, no notify mode, a save that returns null, and a feature
 * opener that returns false.
 */
package com.fenraro.app.feature.shell

import androidx.compose.runtime.Composable
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.feature.chat.ChatDirectory
import com.fenraro.app.feature.chat.ChatScreen
import com.fenraro.app.feature.sidebar.ConversationRef

/**
 * The chat screen for whichever [conversation] is open. A thin wrapper over
 * [ChatScreen] that supplies defaults for the optional callbacks and the
 * per-conversation [NotifyMode].
 */
@Composable
fun ConversationScreen(
    container: AppContainer,
    user: User,
    workspace: Workspace,
    conversation: ConversationRef,
    memberName: (String) -> String,
    onBack: () -> Unit,
    directory: ChatDirectory = ChatDirectory(),
    onConversationChange: (ConversationRef) -> Unit = {},
    shouldNotify: (conversationId: String) -> Boolean = { false },
    mode: NotifyMode? = null,
    saveNotifyMode: suspend (NotifyMode) -> String? = { null },
    onOpenFeature: (String) -> Boolean = { false },
) {
    // The arguments are passed as received, and nothing is stored or transformed here, so what
    // ChatScreen shows depends only on the caller's values.
    ChatScreen(
        container = container,
        user = user,
        workspace = workspace,
        conversation = conversation,
        directory = directory,
        memberName = memberName,
        onConversationChange = onConversationChange,
        shouldNotify = shouldNotify,
        onBack = onBack,
        notifyMode = mode,
        onSaveNotifyMode = saveNotifyMode,
        onOpenFeature = onOpenFeature,
    )
}
