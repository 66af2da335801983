package com.fenraro.app.feature.thread

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.MembersResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * ThreadsHubViewModel — backs the workspace-wide Threads hub.
 *
 * Threads come from GET `/users/me/threads?limit=100`, either as a `{data:[...]}`
 * envelope or a bare array. Member names come from the workspace members list,
 * and the set of conversation ids that are DMs from the workspace DM list.
 */
class ThreadsHubViewModel(private val api: ApiClient) : ViewModel() {

    private val _state = MutableStateFlow(ThreadsHubState())
    val state: StateFlow<ThreadsHubState> = _state.asStateFlow()

    /** Fetch the participated-threads list. */
    suspend fun fetchThreads() {
        // Clearing the error here means a retry hides the previous failure message while it runs.
        _state.update { it.copy(isLoading = true, error = null) }
        try {
            val raw = api.request("GET", "/users/me/threads?limit=100", JsonElement.serializer())
            // A successful load replaces the whole thread list, so stale rows from an earlier
            // fetch never linger.
            _state.update { it.copy(isLoading = false, threads = decodeThreads(raw)) }
        } catch (e: ApiException) {
            _state.update {
                it.copy(isLoading = false, error = "Failed to load threads. Pull to retry.")
            }
        }
    }

    /** Fetch workspace members + DM ids for `@name` and DM-vs-channel disambiguation. */
    suspend fun fetchDirectory(workspaceId: String) {
        // Each lookup fails independently: a failed members call keeps the previous members and
        // still lets the DM ids load, and neither failure sets the error message.
        runCatching {
            api.request("GET", "/workspaces/$workspaceId/members", MembersResponse.serializer())
                .members
        }.onSuccess { members ->
            _state.update { it.copy(members = members) }
        }
        runCatching {
            api.request("GET", "/workspaces/$workspaceId/dms", ListSerializer(DMChannel.serializer()))
        }.onSuccess { dms ->
            _state.update { it.copy(dmIds = dms.map { d -> d.id }.toSet()) }
        }
    }

    fun refresh() {
        // Runs in viewModelScope, so an in-flight fetch is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch { fetchThreads() }
    }

    companion object {
        fun factory(api: ApiClient): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ThreadsHubViewModel(api) as T
            }

        /**
         * Decode the response leniently: accept a bare array OR a `{data:[...]}`
         * envelope, skipping any single row that fails to decode rather than
         * discarding the whole hub.
         */
        fun decodeThreads(raw: JsonElement): List<ThreadSummary> {
            val root = raw as? JsonObject
            val arr: JsonArray = when {
                // An object without an array under "data" decodes as no threads rather than
                // failing.
                root != null -> (root["data"] as? JsonArray) ?: JsonArray(emptyList())
                else -> raw as? JsonArray ?: JsonArray(emptyList())
            }
            // A row that fails to decode is dropped on its own, so one malformed thread leaves the
            // rest visible; an all-bad page yields an empty list, not an error.
            return arr.mapNotNull { el ->
                runCatching { nzeroJson.decodeFromJsonElement(ThreadSummary.serializer(), el) }.getOrNull()
            }
        }
    }
}
