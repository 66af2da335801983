/*
 * Loads the current account's workspaces and tracks which one is selected, publishing both through
 * a StateFlow. A fetch first shows the disk-cached list if nothing is loaded yet, then asks the
 * API, rewrites the cache and picks a selection. The chosen id is kept in the key-value store, so
 * it steers later fetches.
 */
package com.fenraro.app.feature.workspace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.config.KeyValueStore
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.core.model.WorkspacesResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class WorkspaceListViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val prefs: KeyValueStore,
    private val accountScope: () -> String,
) : ViewModel() {

    private val _state = MutableStateFlow(WorkspaceListState())
    val state: StateFlow<WorkspaceListState> = _state.asStateFlow()

    /**
     * An empty stored id counts as no saved selection.
     */
    private fun getSavedWorkspaceId(): String? = prefs.getString(KEY_SELECTED)?.takeIf { it.isNotEmpty() }

    fun refresh() {
        viewModelScope.launch { fetchWorkspaces() }
    }

    suspend fun fetchWorkspaces() {
        _state.update { it.copy(isLoading = true, error = null) }
        // Read once, so the cache load and the cache save in this fetch use the same account
        // scope.
        val scope = accountScope()
        // The cache is only read when nothing is in memory, so the screen has data while the
        // network call runs; isLoading stays true meanwhile.
        if (_state.value.workspaces.isEmpty()) {
            val cached = cache.load(LIST_SERIALIZER, scope, CACHE_CHANNEL, CACHE_KEY) ?: emptyList()
            if (cached.isNotEmpty()) {
                _state.update { s ->
                    s.copy(
                        workspaces = cached,
                        selected = s.selected ?: cached.firstOrNull { it.id == getSavedWorkspaceId() },
                    )
                }
            }
        }
        try {
            val res = api.request("GET", "/workspaces", WorkspacesResponse.serializer())
            val list = res.workspaces
            // A failed cache write is swallowed, so it cannot stop the fresh list from reaching
            // the state.
            runCatching { cache.save(list, LIST_SERIALIZER, scope, CACHE_CHANNEL, CACHE_KEY) }

            // The saved workspace wins; otherwise a sole workspace is auto-selected, else the current one is kept.
            val current = _state.value.selected
            // The current selection is kept only if its id is still in the new list, and it is
            // then swapped for the fresh object.
            var matched = current?.let { c -> list.firstOrNull { it.id == c.id } }
            val savedId = getSavedWorkspaceId()
            var selected: Workspace? = null
            if (savedId != null) {
                selected = list.firstOrNull { it.id == savedId }
            }
            // Example: with no saved id, the list [a] selects a and stores its id; with saved id x
            // missing from [a, c] and a selected, a is kept.
            if (selected == null) {
                if (list.size == 1) {
                    matched = list[0]
                    prefs.putString(KEY_SELECTED, list[0].id)
                }
                selected = matched
            }
            _state.update { it.copy(workspaces = list, selected = selected, isLoading = false) }
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.userMessage, isLoading = false) }
        }
    }

    fun selectWorkspace(workspace: Workspace) {
        prefs.putString(KEY_SELECTED, workspace.id)
        _state.update { it.copy(selected = workspace) }
    }

    /**
     * The stored id is left as it is, so the next fetch selects that workspace again if it is
     * still listed.
     */
    fun clearSelection() {
        _state.update { it.copy(selected = null) }
    }

    companion object {
        const val KEY_SELECTED = "selectedWorkspaceId"
        private const val CACHE_CHANNEL = "_workspaces"
        private const val CACHE_KEY = "list"
        private val LIST_SERIALIZER = ListSerializer(Workspace.serializer())

        /**
         * Builds this view model whatever class is asked for; the cast is unchecked.
         */
        fun factory(
            api: ApiClient,
            cache: DiskCache,
            prefs: KeyValueStore,
            accountScope: () -> String,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                WorkspaceListViewModel(api, cache, prefs, accountScope) as T
        }
    }
}
