package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.chat.media.ViewerImage
import com.fenraro.app.feature.chat.text.ArtifactTarget

/** What a message row can do: react, open its actions, open an artifact, and ask for its task links. */
class MessageRowHandlers(
    val onReact: (messageId: String, emoji: String) -> Unit,
    val onLongPress: (Message) -> Unit,
    val onArtifact: (ArtifactTarget) -> Unit = {},
    val ensureTaskLinks: (List<String>) -> Unit = {},
    /** Opens the image viewer on an album at an index. */
    val onOpenImages: (List<ViewerImage>, Int) -> Unit = { _, _ -> },
)
