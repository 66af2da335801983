/*
 * Serializable board state; activeBoard, labels and members may be omitted, defaulting to null or
 * empty lists.
 */
package com.fenraro.app.feature.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardSnapshot(
    val boards: List<Board>,
    val activeBoard: Board? = null,
    val labels: List<BoardLabel> = emptyList(),
    val members: List<BoardMember> = emptyList(),
)
