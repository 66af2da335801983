/*
 * Serializable wrapper holding the list of board members as one object.
 */
package com.fenraro.app.feature.board

import kotlinx.serialization.Serializable

@Serializable
internal data class BoardMembersResponse(
    val members: List<BoardMember>
)
