package com.fenraro.app.feature.registry

import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.core.realtime.RealtimeHub
import com.fenraro.app.feature.sidebar.ConversationRef

/// Everything a feature may build against: the container plus the
/// identity and scope the shell is showing.
data class FeatureContext(
    val container: AppContainer,
    val user: User,
    val workspace: Workspace,
    /// Opens a connected (sidebar) conversation.
    val openConversation: (ConversationRef) -> Unit,
) {
    /// The container's socket as the realtime hub.
    val realtime: RealtimeHub get() = container.socket as RealtimeHub

    /// True when the caller's workspace role is `guest`.
    val isGuest: Boolean get() = workspace.myRole == "guest"
}
