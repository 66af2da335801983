package com.fenraro.app.feature.chat.agent

import com.fenraro.app.feature.connectors.AgentConnectorPerm

/**
 * State rendered by the agent Tools sheet: sessions, project drive files, the session's
 * connector permissions and the user's connections, plus a busy flag, an error and a
 * transient notice.
 */
data class AgentToolsState(
    val sessions: List<BotSession>? = null,
    val driveId: String? = null,
    val files: List<DriveFile>? = null,
    val permissions: List<AgentConnectorPerm>? = null,
    val connections: List<UserConnectionInfo> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
) {
    /// Connections not yet granted to the session, one per id.
    val grantable: List<UserConnectionInfo>
        get() {
            // Permissions with a null connectionId reserve nothing; a null permissions list means
            // every connection is grantable.
            val taken = (permissions ?: emptyList()).mapNotNull { it.connectionId }.toSet()
            // Duplicate ids keep their first occurrence, so the list order decides which entry
            // survives.
            return connections.filter { it.id !in taken }.distinctBy { it.id }
        }
}
