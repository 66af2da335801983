package com.fenraro.app.feature.chat

import com.fenraro.app.feature.board.BoardLink

/** Where an artifact tap should go. */
sealed interface ArtifactRoute {
    /** Navigate to the Board page for [link]. */
    data class Board(val link: BoardLink) : ArtifactRoute

    /** Select the channel [channelId]. */
    data class Channel(val channelId: String) : ArtifactRoute

    /** Nothing to open — surface [text] as a notice instead of navigating. */
    data class Notice(val text: String) : ArtifactRoute
}
