/*
 * Holds the connectors screen's state in one ConnectorsState flow and updates it from ApiClient
 * calls made by suspend methods. Each method copies the current state inside update, so concurrent
 * calls change only the fields they touch. The save-style methods set isSaving before calling the
 * network and clear it in finally, so the flag resets even when an exception escapes. Agent
 * methods depend on selectAgent having stored an agent with a botAppId. They discard late results
 * when a different agent has been selected in the meantime. Errors and notices stay in state until
 * clearError or clearNotice resets them.
 */
package com.fenraro.app.feature.connectors

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * When backgroundScope is non-null, launch uses it instead of viewModelScope. allowCleartextOAuth
 * lets startOAuth accept plain http sign-in URLs.
 */
class ConnectorsViewModel(
    internal val api: ApiClient,
    private val backgroundScope: CoroutineScope? = null,
    private val allowCleartextOAuth: Boolean = false,
) : ViewModel() {

    private val _state = MutableStateFlow(ConnectorsState())
    val state: StateFlow<ConnectorsState> = _state.asStateFlow()

    /**
     * The block runs with this view model as receiver. The view model never cancels an injected
     * backgroundScope itself, unlike viewModelScope.
     */
    fun launch(block: suspend ConnectorsViewModel.() -> Unit) {
        (backgroundScope ?: viewModelScope).launch(block = RunWithConnectorsViewModel(block, this))
    }

    suspend fun fetchAll() {
        // coroutineScope makes both async fetches children of this call, so fetchAll returns only
        // after both finish.
        coroutineScope {
            _state.update { it.copy(isLoading = true) }
            val defsDeferred = async(block = TryFetchDefinitions(this@ConnectorsViewModel))
            val connsDeferred = async(block = TryFetchConnections(this@ConnectorsViewModel))
            // Both Deferreds hold Result values, and the definitions and connections requests run
            // concurrently before either is awaited.
            val defs = defsDeferred.await()
            val conns = connsDeferred.await()
            // A failed list keeps the previous value. For example, if definitions fail and
            // connections succeed, the old connectors stay, new connections are shown and the
            // error reads "Failed to load connectors.". When both fail, the definitions message
            // wins.
            _state.update {
                it.copy(
                    isLoading = false,
                    hasLoaded = true,
                    connectors = defs.getOrNull()
                        ?.sortedWith(DefinitionSortOrder())
                        ?: it.connectors,
                    connections = conns.getOrNull() ?: it.connections,
                    error = when {
                        defs.isFailure  -> "Failed to load connectors."
                        conns.isFailure -> "Failed to load connections."
                        else -> null
                    },
                )
            }
        }
    }

    suspend fun storeApiKey(slug: String, apiKey: String): Boolean {
        val trimmed = apiKey.trim()
        // Whitespace-only keys return false before any state change or request.
        if (trimmed.isEmpty()) return false
        _state.update { it.copy(isSaving = true, error = null) }
        return try {
            val body = buildJsonObject { put("api_key", trimmed) }
            val conn = api.request(
                "POST", "/connectors/$slug/connect",
                UserConnection.serializer(), body,
            )
            // Upserting puts the returned connection in place of an existing entry for the same id
            // or slug, so reconnecting does not duplicate it.
            upsert(conn)
            _state.update { it.copy(notice = "Connected") }
            true
        } catch (e: ApiException) {
            _state.update {
                it.copy(error = if (e is ApiException.Http) e.userMessage
                    else "Failed to save API key. Please check the key and try again.")
            }
            false
        } finally { _state.update { it.copy(isSaving = false) } }
    }

    suspend fun startOAuth(slug: String): String? {
        _state.update { it.copy(isSaving = true, error = null) }
        return try {
            val start = api.request(
                "POST", "/connectors/$slug/connect",
                OAuthStart.serializer(), buildJsonObject { },
            )
            // OkHttp returns null here for malformed input or schemes other than http and https,
            // so such URLs are rejected below.
            val url = start.url.toHttpUrlOrNull()
            // Only https sign-in pages are opened unless cleartext is explicitly allowed.
            if (url == null || (!url.isHttps && !allowCleartextOAuth)) {
                _state.update { it.copy(error = "The sign-in page address is not secure.") }
                null
            } else {
                // The URL is returned in OkHttp's canonical form, which may differ from the raw
                // server string.
                url.toString()
            }
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.userMessage) }
            null
        } finally { _state.update { it.copy(isSaving = false) } }
    }

    suspend fun refreshConnections() {
        // Any failure is swallowed and the list stays as it was. No error, loading or saving flag
        // is set here.
        runCatching { api.request("GET", "/connectors/connections/", CONNS) }.getOrNull()?.let { conns ->
            _state.update { it.copy(connections = conns) }
        }
    }

    suspend fun disconnect(connectionId: String): Boolean {
        _state.update { it.copy(isSaving = true, error = null) }
        return try {
            // The local list is filtered only after the delete call returns, so a failed delete
            // leaves the connection visible.
            api.send("DELETE", "/connectors/connections/$connectionId")
            _state.update {
                it.copy(
                    connections = it.connections.filterNot { c -> c.id == connectionId },
                    notice = "Disconnected",
                )
            }
            true
        } catch (e: ApiException) {
            _state.update {
                it.copy(error = if (e is ApiException.Http) e.userMessage
                    else "Failed to disconnect. Please try again.")
            }
            false
        } finally { _state.update { it.copy(isSaving = false) } }
    }

    /**
     * The lookup matches by id first, then by slug. For example, with [A(id=1, slug=x)] and
     * conn(id=2, slug=x), there is no id match, slug x matches index 0, and A is replaced. With no
     * match, conn is appended.
     */
    private fun upsert(conn: UserConnection) {
        _state.update {
            val list = it.connections.toMutableList()
            val idx = list.indexOfFirst { c -> c.id == conn.id }
                .takeIf { i -> i >= 0 }
                ?: list.indexOfFirst { c -> c.slug == conn.slug }
            if (idx >= 0) list[idx] = conn else list.add(conn)
            it.copy(connections = list)
        }
    }

    // ── Agents ─────────────────────────────────────────────────────────────

    suspend fun loadAgents(workspaceId: String) {
        // Only bots with a non-null botAppId are kept, since selectAgent, grant and revoke all
        // need that id.
        runCatching {
            api.request(
                "GET",
                "/workspaces/$workspaceId/bots/workspace-bots/",
                WorkspaceBotsResponse.serializer(),
            ).workspaceBots
        }.onSuccess { bots ->
            _state.update { it.copy(agents = bots.filter { b -> b.botAppId != null }) }
        }.onFailure { e ->
            _state.update {
                it.copy(error = (e as? ApiException)?.userMessage ?: "Failed to load agents")
            }
        }
    }

    suspend fun selectAgent(workspaceId: String, agent: AgentRef?) {
        // Permissions from the previous agent are cleared at once. A null agent or one without a
        // botAppId stops here, and isLoadingAgent is never set.
        _state.update { it.copy(selectedAgent = agent, agentPermissions = emptyList()) }
        val botAppId = agent?.botAppId ?: return
        _state.update { it.copy(isLoadingAgent = true) }
        try {
            // If any of the three fetches throws, coroutineScope cancels the other two and
            // rethrows. An ApiException becomes a fixed error message, and other exceptions
            // propagate after finally.
            coroutineScope {
                val connectionsDeferred = async(block = FetchConnections(this@ConnectorsViewModel))
                val workspaceDeferred = async(block = FetchWorkspaceConnectors(this@ConnectorsViewModel, workspaceId))
                val permissionsDeferred = async(block = FetchAgentPermissions(this@ConnectorsViewModel, botAppId))

                val conns = connectionsDeferred.await()
                val wc = workspaceDeferred.await()
                val perms = permissionsDeferred.await()
                _state.update {
                    // Ignore results if another agent was selected meanwhile.
                    if (it.selectedAgent?.botAppId == botAppId) {
                        it.copy(
                            connections = conns,
                            workspaceConnections = wc.connections ?: emptyList(),
                            agentPermissions = perms,
                        )
                    } else {
                        it
                    }
                }
            }
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to load connectors") }
        } finally {
            _state.update { it.copy(isLoadingAgent = false) }
        }
    }

    suspend fun grant(connection: UserConnection): Boolean {
        // Without a selected agent, or one lacking a botAppId, grant returns false without calling
        // the server or setting an error.
        val agent = _state.value.selectedAgent ?: return false
        val botAppId = agent.botAppId ?: return false
        return try {
            val perm = api.request(
                "POST", "/bots/$botAppId/connectors/",
                AgentConnectorPerm.serializer(),
                buildJsonObject { put("connection_id", connection.id) },
            )
            _state.update {
                // The new permission is added only if the same agent is still selected, but the
                // call still returns true because the server accepted it.
                if (it.selectedAgent?.botAppId == botAppId) {
                    it.copy(agentPermissions = it.agentPermissions + perm)
                } else {
                    it
                }
            }
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to add connector: ${e.userMessage}") }
            false
        }
    }

    /**
     * Unlike grant, the removal by perm.id applies to whichever agent's permission list is current
     * when the delete returns.
     */
    suspend fun revoke(perm: AgentConnectorPerm): Boolean {
        val agent = _state.value.selectedAgent ?: return false
        val botAppId = agent.botAppId ?: return false
        return try {
            api.send("DELETE", "/bots/$botAppId/connectors/${perm.id}")
            _state.update { it.copy(agentPermissions = it.agentPermissions.filterNot { p -> p.id == perm.id }) }
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to remove: ${e.userMessage}") }
            false
        }
    }

    fun clearError() { _state.update { it.copy(error = null) } }
    fun clearNotice() { _state.update { it.copy(notice = null) } }

    companion object {
        /**
         * Shared list serializers for endpoints that return JSON arrays. CONNS decodes the
         * response in refreshConnections.
         */
        internal val DEFS: KSerializer<List<ConnectorDefinition>> = ListSerializer(ConnectorDefinition.serializer())
        internal val CONNS: KSerializer<List<UserConnection>> = ListSerializer(UserConnection.serializer())
        internal val PERMS: KSerializer<List<AgentConnectorPerm>> = ListSerializer(AgentConnectorPerm.serializer())

        fun factory(api: ApiClient): ViewModelProvider.Factory = ConnectorsViewModelFactory(api)
    }
}
