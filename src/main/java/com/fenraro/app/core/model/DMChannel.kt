package com.fenraro.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A direct-message conversation (1:1, group or agent), as `GET /workspaces/{id}/dms`,
 * `GET /dms/{id}/` and `POST /workspaces/{id}/dms` return it. Only id is required.
 */
@Serializable
data class DMChannel(
    val id: String,
    @SerialName("is_archived") val isArchived: Boolean? = null,
    val members: List<DMMember>? = null,
) {
    /** An agent DM: one of its members is a bot (the signed-in user never is). */
    val isAgent: Boolean get() = members.orEmpty().any { it.isBot == true }

    /**
     * The DM's name as [currentUserId] sees it: the other members' display names joined with
     * ", ". A DM holding only that user shows their own name; "" when no name is known.
     */
    fun title(currentUserId: String?): String {
        val all = members.orEmpty()
        // Seen by A, members A, B and C give B's and C's names; a DM holding only A gives A's
        // name.
        val others = all.filter { it.userId != currentUserId }.ifEmpty { all }
        // Blank or missing names are dropped, not shown as empty entries.
        return others.mapNotNull { it.displayName?.trim()?.takeIf { name -> name.isNotEmpty() } }.joinToString(", ")
    }

    /**
     * A group DM: more than two members, or more than one member other than [userId]. With a
     * null [userId] only the member count decides.
     */
    fun isGroup(userId: String?): Boolean {
        val all = members.orEmpty()
        // Two members, one of them userId, is not a group; three members always are.
        return all.size > 2 || (userId != null && all.count { it.userId != userId } > 1)
    }
}
