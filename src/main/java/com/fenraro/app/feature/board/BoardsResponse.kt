/*
 * Holds a list of boards as a serializable payload under one boards field.
 */
package com.fenraro.app.feature.board

import kotlinx.serialization.Serializable

@Serializable
internal data class BoardsResponse(val boards: List<Board>)
