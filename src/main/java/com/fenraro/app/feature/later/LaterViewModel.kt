/*
 * Holds the saved-items screen state in a StateFlow, loading the list from the API with a one-time
 * seed from the disk cache. Save, status change, undo and delete update the list optimistically
 * and roll it back when the API call throws ApiException. Every change goes through _state.update,
 * so coroutines running at the same time each apply their change to the latest state instead of
 * overwriting one another. Failures leave a message in error until clearError runs.
 */
package com.fenraro.app.feature.later

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LaterViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String,
    private val backgroundScope: CoroutineScope? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(LaterState())
    val state: StateFlow<LaterState> = _state.asStateFlow()

    /**
     * Passes the block and this view model to RunWithLaterViewModel, launching it on
     * backgroundScope when one was injected and on viewModelScope otherwise.
     */
    fun launch(block: suspend LaterViewModel.() -> Unit) {
        (backgroundScope ?: viewModelScope).launch(block = RunWithLaterViewModel(block, this))
    }

    suspend fun fetchItems() {
        // Seed from the disk cache only on a cold, empty start.
        if (!_state.value.hasLoaded && _state.value.items.isEmpty()) {
            // The inner check runs inside update, so a fetch that filled items in the meantime is
            // not overwritten by older cached data.
            cache.load(ITEMS, accountScope(), CACHE_CHANNEL, CACHE_KEY)?.let { cached ->
                _state.update { if (it.items.isEmpty()) it.copy(items = cached) else it }
            }
        }

        _state.update { it.copy(isLoading = true) }
        try {
            val page = api.request(
                method = "GET",
                path = "/saved-items/?limit=$PAGE_LIMIT",
                SavedItemsPage.serializer(),
            ).data
            // Replaces the whole list with the first page (at most PAGE_LIMIT items) and clears
            // any earlier error.
            _state.update { it.copy(items = page, error = null) }
            // A failed cache write is ignored, so it cannot turn a successful fetch into an error.
            runCatching { cache.save(page, ITEMS, accountScope(), CACHE_CHANNEL, CACHE_KEY) }
        } catch (e: ApiException) {
            _state.update {
                // With nothing to show, for example on a cold start with an empty cache, a retry
                // hint is shown; with stale items still listed, the exception's own message is
                // shown instead.
                it.copy(error = if (it.items.isEmpty()) {
                    "Failed to load saved items. Pull to retry."
                } else {
                    e.userMessage
                })
            }
        } finally {
            // This runs on success and failure alike, and setting hasLoaded stops later fetches
            // from seeding from the cache again.
            _state.update { it.copy(isLoading = false, hasLoaded = true) }
        }
    }

    suspend fun saveMessage(messageId: String): Boolean {
        try {
            val item = api.request(
                method = "POST",
                path = "/saved-items/",
                SavedItem.serializer(),
                body = buildJsonObject { put("message_id", messageId) },
            )
            // The returned item goes first, and any copy with the same id is dropped so the list
            // never holds it twice.
            _state.update { it.copy(items = listOf(item) + it.items.filterNot { x -> x.id == item.id }) }
            return true
        } catch (e: ApiException.Http) {
            // Already saved on the server.
            if (e.status == 409) return true
        } catch (_: ApiException) {
        }
        // Reached by any HTTP status other than 409 and by every other ApiException.
        _state.update { it.copy(error = "Failed to save item.") }
        return false
    }

    suspend fun updateStatus(itemId: String, status: SavedStatus): Boolean {
        // Returns false without any request when the id is not in the current list.
        val previous = _state.value.items.firstOrNull { it.id == itemId } ?: return false
        // The new status shows at once and is replaced by the server's copy on success.
        setItem(previous.copy(status = status.wire))
        return try {
            val updated = api.request(
                method = "PATCH",
                path = "/saved-items/$itemId",
                SavedItem.serializer(),
                body = buildJsonObject { put("status", status.wire) },
            )
            setItem(updated)
            // Only a change to COMPLETED leaves an undo target, which is the server's item with
            // its old status; any other change clears it.
            _state.update {
                it.copy(
                    undoable = if (status == SavedStatus.COMPLETED) updated.copy(status = previous.status) else null,
                )
            }
            true
        } catch (_: ApiException) {
            // Failure restores the snapshot taken before the optimistic change.
            setItem(previous)
            _state.update { it.copy(error = "Failed to update item.") }
            false
        }
    }

    suspend fun undoComplete(): Boolean {
        val original = _state.value.undoable ?: return false
        // Clearing first makes a second undo call return false instead of sending the request
        // twice.
        _state.update { it.copy(undoable = null) }
        // A stored status that matches no SavedStatus wire value falls back to IN_PROGRESS.
        val status = SavedStatus.entries.firstOrNull { it.wire == original.status } ?: SavedStatus.IN_PROGRESS
        return updateStatus(original.id, status)
    }

    suspend fun deleteItem(itemId: String): Boolean {
        // The index is kept so a failed delete can put the item back where it was.
        val index = _state.value.items.indexOfFirst { it.id == itemId }
        if (index < 0) return false
        val removed = _state.value.items[index]
        _state.update { it.copy(items = it.items.filterNot { x -> x.id == itemId }) }
        try {
            api.send(method = "DELETE", path = "/saved-items/$itemId")
            return true
        } catch (_: ApiException) {
        }
        // Put the item back at its old position unless it has reappeared meanwhile.
        _state.update {
            // If the list shrank meanwhile, for example from index 5 to a list of 3 items,
            // coerceAtMost appends the item at position 3.
            val restored = if (it.items.any { x -> x.id == itemId }) it.items
            else it.items.toMutableList().apply { add(index.coerceAtMost(size), removed) }
            it.copy(items = restored, error = "Failed to delete item.")
        }
        return false
    }

    fun select(status: SavedStatus) = _state.update { it.copy(selected = status) }
    fun clearError() = _state.update { it.copy(error = null) }
    fun clearUndo() = _state.update { it.copy(undoable = null) }

    private fun setItem(item: SavedItem) {
        // An id that is not in the list leaves the state unchanged.
        _state.update { s -> s.copy(items = s.items.map { if (it.id == item.id) item else it }) }
    }

    companion object {
        private const val CACHE_CHANNEL = "_saved-items"
        private const val CACHE_KEY = "items"
        private const val PAGE_LIMIT = 100
        private val ITEMS = ListSerializer(SavedItem.serializer())

        /**
         * Builds the provider factory with the same dependencies, without a background scope.
         */
        fun factory(
            api: ApiClient,
            cache: DiskCache,
            accountScope: () -> String,
        ): ViewModelProvider.Factory = LaterViewModelFactory(api, cache, accountScope)
    }
}
