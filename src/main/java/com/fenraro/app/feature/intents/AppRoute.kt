/*
 * Closed set of destinations, so a when over AppRoute needs no else branch.
 */
package com.fenraro.app.feature.intents

import com.fenraro.app.feature.board.BoardLink

sealed interface AppRoute {
    data class Conversation(val channelId: String, val messageId: String? = null, val huddleCall: Boolean = false) : AppRoute
    data class Board(val link: BoardLink) : AppRoute
}
