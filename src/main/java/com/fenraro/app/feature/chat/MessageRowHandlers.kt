package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.chat.media.ViewerImage
import com.fenraro.app.feature.chat.agent.SandboxPreview
import com.fenraro.app.feature.chat.text.ArtifactTarget

/** What a message row can do: react, open its actions, open an artifact, and ask for its task links. */
class MessageRowHandlers(
    val onReact: (messageId: String, emoji: String) -> Unit,
    val onLongPress: (Message) -> Unit,
    val onArtifact: (ArtifactTarget) -> Unit = {},
    val ensureTaskLinks: (List<String>) -> Unit = {},
    /** Opens the image viewer on an album at an index. */
    val onOpenImages: (List<ViewerImage>, Int) -> Unit = { _, _ -> },
    /** Approves or declines an agent's pending action; null on success, else the message to show. */
    val resolvePendingAction: suspend (String?, Boolean, String?) -> String? = { _, _, _ -> null },
    /** Opens the sandbox page an agent reply links. */
    val onOpenPreview: (SandboxPreview) -> Unit = {},
    /** Opens the thread under a message from its reply count; null where the row is already in its thread. */
    val onOpenThread: ((Message) -> Unit)? = null,
    /** Names a sender by user id where the message carries no name (an agent, a member). */
    val memberName: (String) -> String? = { null },
)
