package com.fenraro.app.core.realtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Which lobby event vocabulary a subscription speaks. Chat uses
 * `subscribe`/`unsubscribe` with `channel_id`; the board uses
 * `board.subscribe`/`board.unsubscribe` with `board_id`.
 */
data class LobbyTopic(
    val subscribeEvent: String,
    val unsubscribeEvent: String,
    val idKey: String,
    val id: String,
) {
    val payload: JsonObject
        get() = buildJsonObject { put(idKey, id) }

    companion object {
        /** Chat channel subscription. */
        fun channel(channelId: String) =
            LobbyTopic("subscribe", "unsubscribe", "channel_id", channelId)

        /** Board subscription. */
        fun board(boardId: String) =
            LobbyTopic("board.subscribe", "board.unsubscribe", "board_id", boardId)
    }
}
