/*
 * Pages a channel's shared files from the server into a StateFlow, 50 at a time, optionally
 * filtered by a type value. Each load call first resets paging when the type changes or a reset is
 * asked for. It then fetches from the current offset and appends only files whose ids are not
 * already listed. A generation counter discards responses that arrive after a reset.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.feature.chat.media.NzeroFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.net.URLEncoder

/**
 * The model behind the shared-files gallery. Pages through the channel's
 * uploads and re-queries with a category when the filter changes.
 */
class SharedFilesModel(
    private val api: ApiClient,
    private val channelId: String,
) {
    private val _state = MutableStateFlow(SharedFilesState())
    val state: StateFlow<SharedFilesState> = _state.asStateFlow()

    private var offset = 0
    /**
     * Bumped on every reset. Each request captures it and drops its result if it has changed, so a
     * late page for an old filter never mixes into the new list.
     */
    private var generation = 0

    /**
     * Loads the next page, optionally for a new [type]. Changing [type] resets
     * the collection (guarded against overlap).
     */
    suspend fun load(type: String = _state.value.type, reset: Boolean = false) {
        if (reset || type != _state.value.type) {
            generation++
            offset = 0
            _state.value = SharedFilesState(type = type)
        }
        val s = _state.value
        // Skips the call while a page is in flight or after the last page. A reset state has
        // isLoading false and hasMore true, so it proceeds.
        if (s.isLoading || !s.hasMore) return

        val gen = generation
        _state.update { it.copy(isLoading = true, error = null) }

        val query = buildString {
            append("limit=$PAGE&offset=$offset")
            if (type.isNotEmpty()) append("&type=${URLEncoder.encode(type, "UTF-8")}")
        }
        try {
            val page = api.request(
                "GET",
                "/channels/$channelId/files?$query",
                ChannelFilesPage.serializer(),
            )
            if (gen != generation) return
            // The next offset is the server's echoed offset plus the rows returned, e.g. offset 50
            // with 50 rows gives 100.
            offset = page.meta.offset + page.data.size
            // Paging ends on an empty page or once offset reaches total; with a total of 120, it
            // stops after the third page.
            _state.update { cur ->
                val seen = cur.files.map { it.id }.toSet()
                cur.copy(
                    files = cur.files + page.data.filter { it.id !in seen },
                    isLoading = false,
                    hasMore = page.data.isNotEmpty() && offset < page.meta.total,
                )
            }
        } catch (t: ApiException) {
            if (gen != generation) return
            _state.update { it.copy(isLoading = false, error = t.userMessage) }
        }
    }

    companion object {
        const val PAGE = 50

        /**
         * Maps display labels to server type values. The empty value sends no type parameter.
         */
        val FILTERS: List<Pair<String, String>> = listOf(
            "All" to "",
            "Photos" to "image",
            "Videos" to "video",
            "Audio" to "audio",
            "Documents" to "document,archive,other",
        )
    }
}
