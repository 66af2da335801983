package com.fenraro.app.feature.board

import kotlinx.serialization.Serializable

/** Board label model; [board] is optional. */
@Serializable
data class BoardLabel(
    val id: String,
    val board: String? = null,
    val name: String,
    val color: String = "#6366f1",
)
