/*
 * Keeps the search screen's state in one StateFlow and fills it from workspace REST endpoints.
 * loadDirectory fetches channels, DMs and members as three separate requests, and conversationRef
 * later reads those lists to name a conversation. search runs a quick-find request and then, for a
 * non-blank query, a filtered message search. A generation counter lets only the most recent
 * search call write its results. openDM creates a DM and reports failure through the shared error
 * field.
 */
package com.fenraro.app.feature.chat.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.model.ChannelsResponse
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.MembersResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.feature.sidebar.ConversationRef
import java.net.URLEncoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Quick-find + full search, filters, direct-message open. */
class SearchViewModel(
    private val api: ApiClient,
    private val now: () -> Instant = { Instant.now() },
) : ViewModel() {
    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    // Each search call increments this. A call that finds it has moved on after a suspending
    // request returns without touching state, so a slow older search cannot overwrite newer
    // results.
    private var generation = 0 // expired-generation guard

    suspend fun loadDirectory(workspaceId: String) {
        // Each list is fetched and stored on its own. If one request fails, that list keeps its
        // previous value, the others still update, and nothing is reported.
        runCatching { api.request("GET", "/workspaces/$workspaceId/channels", ChannelsResponse.serializer()).channels }
            .onSuccess { v -> _state.update { it.copy(channels = v) } }
        runCatching { api.request("GET", "/workspaces/$workspaceId/dms", ListSerializer(DMChannel.serializer())) }
            .onSuccess { v -> _state.update { it.copy(dms = v) } }
        runCatching { api.request("GET", "/workspaces/$workspaceId/members", MembersResponse.serializer()).members }
            .onSuccess { v -> _state.update { it.copy(members = v) } }
    }

    fun setFilters(filters: SearchFilters) = _state.update { it.copy(filters = filters) }

    suspend fun search(workspaceId: String, query: String) {
        val gen = ++generation
        val trimmed = query.trim()
        // Stores the query as typed, not trimmed, and clears any earlier error before the requests
        // begin.
        _state.update { it.copy(query = query, isSearching = true, error = null) }

        // 1. quick-find (always); best-effort (a failure here isn't a reported error).
        val quick = try {
            // A blank query sends no q parameter, so quick-find still runs with only limit=15.
            val q = if (trimmed.isNotEmpty()) "&q=${enc(trimmed)}" else ""
            api.request("GET", "/workspaces/$workspaceId/search/quick?limit=15$q", QuickSearchResponse.serializer()).results
        } catch (e: ApiException) {
            emptyList()
        }
        if (gen != generation) return
        _state.update { it.copy(quick = quick) }

        // A blank query clears the message results and ends here without running the full search.
        if (trimmed.isEmpty()) {
            _state.update { it.copy(messages = emptyList(), isSearching = false) }
            return
        }

        // 2. full search with active filters.
        val f = _state.value.filters
        val params = ArrayList<String>()
        params.add("q=${enc(trimmed)}")
        params.add("limit=20")
        f.channelId?.let { params.add("channel_id=${enc(it)}") }
        f.fromUserId?.let { params.add("from_user_id=${enc(it)}") }
        // With days = 7, the after parameter is the encoded ISO-8601 instant exactly seven days
        // before now(). Tests can inject now to fix this value.
        f.date.days?.let { d -> params.add("after=${enc(now().minus(d.toLong(), ChronoUnit.DAYS).toString())}") }
        try {
            val res = api.request(
                "GET",
                "/workspaces/$workspaceId/search/messages?${params.joinToString("&")}",
                MessageSearchResponse.serializer(),
            )
            if (gen != generation) return
            _state.update { it.copy(messages = res.results, isSearching = false) }
        } catch (e: ApiException) {
            // The failure path also checks the generation, so an outdated search cannot set an
            // error over newer results.
            if (gen != generation) return
            _state.update { it.copy(isSearching = false, messages = emptyList(), error = e.userMessage) }
        }
    }

    /** Open a 1:1 conversation with [userId]. */
    suspend fun openDM(workspaceId: String, userId: String): DMChannel? = try {
        api.request(
            "POST",
            "/workspaces/$workspaceId/dms",
            DMChannel.serializer(),
            body = buildJsonObject { put("user_ids", JsonArray(listOf(JsonPrimitive(userId)))) },
        )
    } catch (e: ApiException) {
        // On failure this records the error and returns null, so callers must handle null. A
        // successful call leaves any existing error in place.
        _state.update { it.copy(error = e.userMessage) }
        null
    }

    /** Build a [ConversationRef] from an id, using the loaded directory for names. */
    fun conversationRef(channelId: String, currentUserId: String?): ConversationRef {
        val s = _state.value
        // Lookup order is channels, then DMs, then a generic "Conversation" marked neither DM nor
        // private. Before loadDirectory has filled the lists, every id falls through to that
        // generic result.
        s.channels.firstOrNull { it.id == channelId }?.let {
            return ConversationRef(it.id, it.name, false, it.type == "private")
        }
        s.dms.firstOrNull { it.id == channelId }?.let {
            return ConversationRef(it.id, it.title(currentUserId), true)
        }
        return ConversationRef(channelId, "Conversation", false)
    }

    // URLEncoder uses form encoding and turns spaces into '+', so "a b" becomes "a+b" and then
    // "a%20b". A literal '+' was already encoded as %2B and is not affected.
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    companion object {
        /** Strip the API's <mark> highlight markup + basic entities to plain text. */
        fun cleanHighlight(html: String): String = html.replace("<mark>", "").replace("</mark>", "")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&amp;", "&")

        // Each create call builds a new SearchViewModel from the given api with the default clock.
        fun factory(api: ApiClient): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchViewModel(api) as T
        }
    }
}
