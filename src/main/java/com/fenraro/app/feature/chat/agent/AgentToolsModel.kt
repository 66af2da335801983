/*
 * Keeps the state of an agent's tools panel (new chat, saved sessions, drive files and connector
 * permissions) in one StateFlow for a single workspace, bot and channel. Each public suspend
 * method calls the API inside attempt, which turns an ApiException into an error message in the
 * state and a null result. On success the state is patched in place, without refetching the whole
 * list. The file actions need loadFiles to have set driveId first; until then, upload, delete and
 * reindex return without any request.
 */
package com.fenraro.app.feature.chat.agent

import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.decodeEnvelope
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.feature.chat.OutboxAttachment
import com.fenraro.app.feature.connectors.AgentConnectorPerm
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AgentToolsModel(
    private val api: ApiClient,
    private val workspaceId: String,
    private val botId: String,
    private val channelId: String,
) {
    /**
     * The single source of state for every method; each change goes through update, so changes
     * from separate calls merge instead of overwriting each other.
     */
    private val _state = MutableStateFlow(AgentToolsState())
    val state: StateFlow<AgentToolsState> = _state.asStateFlow()

    /**
     * Prefix for bot-scoped session and chat calls; the drive calls are scoped to the workspace
     * and the connector calls use /bots/$botId directly.
     */
    private val base = "/workspaces/$workspaceId/bots/$botId"

    /** Runs a tool call; an ApiException becomes a user-visible error and a null result. */
    private suspend fun <T> attempt(fallback: String, block: suspend () -> T?): T? =
        try {
            // Only ApiException is caught here; any other exception escapes to the caller of the
            // public method.
            block()
        } catch (e: ApiException) {
            // A blank server message falls back to the caller's wording, such as "Couldn't delete
            // that chat."
            val msg = e.userMessage.ifBlank { fallback }
            // Clearing busy here ends the upload progress state when an upload fails.
            _state.update { it.copy(busy = false, error = msg) }
            null
        }

    fun clearMessages() {
        _state.update { it.copy(error = null, notice = null) }
    }

    // ----- new chat ------------------------------------------------------

    /** Returns true on success. */
    suspend fun newConversation(): Boolean =
        attempt("Couldn't start a new conversation.") {
            api.send(
                "POST",
                "$base/new-chat/",
                buildJsonObject { put("channel_id", JsonPrimitive(channelId)) },
            )
            _state.update { it.copy(notice = "Started a new conversation") }
            // The block returns true, so a failure (null from attempt) becomes false through the
            // elvis.
            true
        } ?: false

    // ----- sessions ------------------------------------------------------

    suspend fun loadSessions() {
        attempt("Failed to load chats") {
            val sessions = api.request(
                "GET",
                "$base/sessions/?channel_id=$channelId",
                ListSerializer(BotSession.serializer()),
            )
            // Replaces the whole list; a null sessions value means the list has not loaded yet.
            _state.update { it.copy(sessions = sessions) }
        }
    }

    /**
     * Activate a session as the current chat. Returns true on success; on
     * failure the session list is reloaded.
     */
    suspend fun activateSession(id: String): Boolean {
        val ok = attempt("Couldn't open that chat.") {
            api.send(
                "POST",
                "$base/sessions/$id/activate/",
                buildJsonObject { put("channel_id", JsonPrimitive(channelId)) },
            )
            true
        }
        // ok is a nullable Boolean, so only an explicit true counts as success.
        if (ok == true) return true
        loadSessions()
        return false
    }

    suspend fun deleteSession(id: String) {
        val ok = attempt("Couldn't delete that chat.") {
            api.send("DELETE", "$base/sessions/$id/")
            // Removes the session locally instead of reloading; a list that is still null stays
            // null.
            _state.update { st -> st.copy(sessions = st.sessions?.filterNot { it.id == id }) }
        }
        // The block returns Unit on success, so ok is null only after a failure; reloading then
        // restores the server's view of the list.
        if (ok == null) loadSessions()
    }

    // ----- files ---------------------------------------------------------

    suspend fun loadFiles() {
        attempt("Failed to load files") {
            val drives = api.request(
                "GET",
                "/workspaces/$workspaceId/drives/",
                DrivesResponse.serializer(),
            ).drives
            // A drive owned by the bot wins over one that only lists it in agentIds, even when the
            // latter comes earlier in the response.
            val drive = drives.firstOrNull { it.botApp == botId }
                ?: drives.firstOrNull { it.agentIds?.contains(botId) == true }
            // Clearing driveId turns uploadFile, deleteFile and reindexDriveDocument into no-ops
            // until a drive is found.
            if (drive == null) {
                _state.update { it.copy(driveId = null, files = emptyList()) }
            } else {
                val files = api.request(
                    "GET",
                    "/workspaces/$workspaceId/drives/${drive.id}/files/",
                    DriveFilesResponse.serializer(),
                ).files
                _state.update { it.copy(driveId = drive.id, files = files) }
            }
        }
    }

    suspend fun uploadFile(file: OutboxAttachment): Boolean {
        // With no drive loaded this returns false and sets no error.
        val driveId = _state.value.driveId ?: return false
        // busy is set before the request and is cleared either by the success update below or by
        // attempt on failure.
        _state.update { it.copy(busy = true, error = null) }
        return attempt("Failed to upload ${file.fileName}") {
            val res = api.sendMultipart(
                path = "/workspaces/$workspaceId/drives/$driveId/files/",
                fields = emptyMap(),
                fileField = "file",
                fileName = file.fileName,
                mimeType = file.mimeType,
                file = File(file.localPath),
            )
            // Prepend the returned file if the response decodes.
            val added = runCatching { decodeEnvelope(res, DriveFile.serializer()) }.getOrNull()
            _state.update {
                it.copy(
                    files = listOfNotNull(added) + (it.files ?: emptyList()),
                    busy = false,
                )
            }
            true
        } ?: false
    }

    suspend fun deleteFile(id: String) {
        // Returns silently with no error when no drive is loaded.
        val driveId = _state.value.driveId ?: return
        attempt("Couldn't delete that file.") {
            api.send("DELETE", "/workspaces/$workspaceId/drives/$driveId/files/$id/")
            _state.update { st -> st.copy(files = st.files?.filterNot { it.id == id }) }
        }
    }

    /** Asks the drive to index a file again for the agent's search. */
    suspend fun reindexDriveDocument(id: String, fileName: String) {
        val driveId = _state.value.driveId ?: return
        attempt("Couldn't re-index $fileName.") {
            api.send("POST", "/workspaces/$workspaceId/drives/$driveId/files/$id/reindex/")
            _state.update { it.copy(notice = "Re-indexing $fileName") }
        }
    }

    // ----- connectors ----------------------------------------------------

    suspend fun loadConnectors() {
        attempt("Failed to load connectors") {
            val userConnections = api.request(
                "GET",
                "/connectors/connections/",
                ListSerializer(UserConnectionInfo.serializer()),
            )
            // A failure here is tolerated as an empty list. A failure in the user-connection or
            // permission request ends the whole load and leaves the state unchanged.
            val workspaceConnections = runCatching {
                api.request(
                    "GET",
                    "/workspaces/$workspaceId/connectors/",
                    WorkspaceConnectorsResponse.serializer(),
                ).connections
            }.getOrDefault(emptyList())
            val permissions = api.request(
                "GET",
                "/bots/$botId/connectors/",
                ListSerializer(AgentConnectorPerm.serializer()),
            )
            _state.update {
                it.copy(
                    connections = userConnections + workspaceConnections,
                    permissions = permissions,
                )
            }
        }
    }

    suspend fun grant(connectionId: String) {
        attempt("Couldn't add that connector.") {
            val perm = api.request(
                "POST",
                "/bots/$botId/connectors/",
                AgentConnectorPerm.serializer(),
                buildJsonObject { put("connection_id", JsonPrimitive(connectionId)) },
            )
            // Appends the returned permission; a list that is still null is treated as empty.
            _state.update { it.copy(permissions = (it.permissions ?: emptyList()) + perm) }
        }
    }

    suspend fun revoke(permissionId: String) {
        attempt("Failed to remove the connector.") {
            api.send("DELETE", "/bots/$botId/connectors/$permissionId")
            // Removes the revoked permission locally; the connection list is left as it was.
            _state.update { st -> st.copy(permissions = st.permissions?.filterNot { it.id == permissionId }) }
        }
    }
}
