package com.fenraro.app.feature.board

import kotlinx.serialization.Serializable

/** A board; [columns] is present on the detail response and absent in the list. */
@Serializable
data class Board(
    val id: String,
    val workspace: String? = null,
    val name: String,
    val description: String? = null,
    val icon: String? = null,
    val visibility: String? = null,
    val columns: List<BoardColumn>? = null,
)
