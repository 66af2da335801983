package com.fenraro.app.feature.huddle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.decodeEnvelope
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.core.realtime.stringOrNull
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Drives the workspace Meetings screen: the listing (`GET /realtime/huddles/mine`) with
 * title search and server-side paging, the summary detail for one clicked row
 * (`GET /realtime/huddles/{session_id}/artifacts`), and the live-refresh triggers
 * (`huddle.started` / `huddle.ended` / `workspace.resync`).
 */
class MeetingsViewModel(
    private val api: ApiClient,
    workspaceId: String,
    private val backgroundScope: CoroutineScope? = null,
    private val searchDebounceMs: Long = SEARCH_DEBOUNCE_MS,
    /** Reports whether a channel id is one of this workspace's channels; consulted for
     *  events that carry no workspace id and whose channel is not in the active list. */
    private val isWorkspaceChannel: (String) -> Boolean = { false },
) : ViewModel() {

    private val _state = MutableStateFlow(MeetingsState(workspaceId = workspaceId))
    val state: StateFlow<MeetingsState> = _state.asStateFlow()

    // Latest-request-wins guard: a search typed after an in-flight load must win over the
    // stale page that lands later.
    private var loadGeneration = 0

    private var searchJob: Job? = null
    private var attachJob: Job? = null

    // An injected scope replaces viewModelScope, so jobs launched here outlive or precede the
    // ViewModel lifecycle as that scope dictates.
    private fun scope(): CoroutineScope = backgroundScope ?: viewModelScope

    /** Factory for the view model; [isWorkspaceChannel] defaults to rejecting every channel. */
    companion object {
        fun factory(
            api: ApiClient,
            workspaceId: String,
            isWorkspaceChannel: (String) -> Boolean = { false },
        ): ViewModelProvider.Factory =
            MeetingsViewModelFactory(api, workspaceId, isWorkspaceChannel)

        /** Debounce for the live-refresh loop: a burst of lifecycle events costs
         *  one list reload, not a storm. */
        internal const val EVENT_DEBOUNCE_MS = 400L

        /** Debounce for type-ahead search — fast enough to feel live, slow enough that
         *  each keystroke does not hit the server. */
        internal const val SEARCH_DEBOUNCE_MS = 250L

        /** The realtime event types that warrant a list reload. */
        val REFRESH_EVENTS = setOf(
            "huddle.started",
            "huddle.ended",
            "workspace.resync",
        )

        private val ARTIFACT_LIST: KSerializer<List<HuddleArtifactItem>> =
            ListSerializer(HuddleArtifactItem.serializer())

        /**
         * URLEncoder uses form encoding, so spaces become "+".
         */
        private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

        /** Parse the history page and map any failure to [ApiException.Decoding]. */
        private fun parsePage(body: String): MeetingHistoryPage = try {
            MeetingHistoryPage.parse(body)
        } catch (error: Throwable) {
            // Any parse failure, including unchecked ones, is rethrown as ApiException so load()
            // and loadMore() catch it.
            throw ApiException.Decoding(error)
        }

        /** Decode the artifact list through the envelope decoder and map any failure to
         *  [ApiException.Decoding]. */
        internal fun decodeArtifacts(body: String): List<HuddleArtifactItem> = try {
            decodeEnvelope(body, ARTIFACT_LIST)
        } catch (error: Throwable) {
            throw ApiException.Decoding(error)
        }
    }

    /** Run [block] against this view model in its scope. */
    fun launch(block: suspend MeetingsViewModel.() -> Unit) {
        scope().launch(block = RunMeetingsBlock(block, this))
    }

    private fun path(query: String, page: Int): String {
        val params = mutableListOf("workspace=${enc(_state.value.workspaceId)}")
        if (query.isNotEmpty()) params += "q=${enc(query)}"
        // Page 1 omits the parameter; for example query "a b" on page 3 gives
        // workspace=...&q=a+b&page=3.
        if (page > 1) params += "page=$page"
        return "/realtime/huddles/mine?${params.joinToString("&")}"
    }

    /**
     * Load page 1 for the current query. [background] = a live refresh: no loading state,
     * and when the user has paged deeper on the same query the fresh page is merged into
     * the loaded list instead of replacing it.
     */
    suspend fun load(background: Boolean = false) {
        val generation = ++loadGeneration
        val query = _state.value.query.trim()
        if (!background) _state.update { it.copy(isLoading = true, loadError = null) }
        try {
            val envelope = parsePage(
                api.send("GET", path(query = query, page = 1)),
            )
            // A newer load() bumped the generation while this request was in flight; its result
            // owns the list, so this stale page is dropped.
            if (generation != loadGeneration) return
            _state.update {
                // A refresh that lands while the user has paged deeper on the same query
                // keeps the deeper pages; otherwise page 1 replaces the list.
                if (background && it.page > 1 && it.activeQuery == query) {
                    // Merge keeps the user's deeper pages: fresh page-1 rows win, and older rows
                    // whose ids reappear on page 1 are dropped, so a session that moved up is not
                    // listed twice.
                    val nextIds = envelope.sessions.map(HuddleSessionSummary::id).toSet()
                    val tail = it.sessions.filter { s -> s.id !in nextIds }
                    it.copy(
                        sessions = MeetingLabels.sorted(envelope.sessions + tail),
                        totalPages = envelope.totalPages,
                        hasLoaded = true,
                    )
                } else {
                    // A foreground load or a changed query resets paging to page 1 and records the
                    // query as the active one that loadMore() pages through.
                    it.copy(
                        activeQuery = query,
                        sessions = MeetingLabels.sorted(envelope.sessions),
                        page = 1,
                        totalPages = envelope.totalPages,
                        hasLoaded = true,
                        loadError = null,
                    )
                }
            }
        } catch (error: ApiException) {
            if (generation != loadGeneration) return
            // Only a foreground load with nothing to show gets the list-error panel; any
            // other failure keeps the list and surfaces the error as a banner.
            _state.update {
                // With rows on screen the list stays and only the banner shows; the panel is
                // reserved for a first foreground load that has nothing to display.
                if (!background && it.sessions.isEmpty()) {
                    it.copy(hasLoaded = true, loadError = error.userMessage)
                } else {
                    it.copy(error = error.userMessage)
                }
            }
        } finally {
            // Only the latest load clears the spinner; a superseded load finishing late must not
            // hide the loading state of the request that replaced it.
            if (generation == loadGeneration) {
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    /** Append the next page for the ACTIVE query; no-op at the end of the history. */
    suspend fun loadMore() {
        val current = _state.value
        if (current.isLoadingMore || !current.hasMore) return
        // Pin to the currently-rendered query, and drop the append if a newer load started
        // mid-flight so next-query pages never merge into this list.
        val generation = loadGeneration
        val nextPage = current.page + 1
        _state.update { it.copy(isLoadingMore = true) }
        try {
            val envelope = parsePage(
                api.send("GET", path(query = current.activeQuery, page = nextPage)),
            )
            if (generation == loadGeneration) {
                _state.update {
                    // Rows already present are skipped, so a page that shifted after new sessions
                    // arrived does not duplicate entries.
                    val known = it.sessions.map(HuddleSessionSummary::id).toSet()
                    it.copy(
                        sessions = MeetingLabels.sorted(
                            it.sessions + envelope.sessions.filter { s -> s.id !in known },
                        ),
                        page = it.page + 1,
                        totalPages = envelope.totalPages,
                    )
                }
            }
        } catch (error: ApiException) {
            // Failures surface as the banner; the loaded list stays visible.
            if (generation == loadGeneration) _state.update {
                it.copy(error = error.userMessage)
            }
        } finally {
            // Cleared regardless of generation, since only loadMore() sets this flag and a stale
            // flag would block every later append.
            _state.update { it.copy(isLoadingMore = false) }
        }
    }

    /** Type a query: reflected immediately, applied (page 1) after the debounce. */
    fun setQuery(text: String) {
        // No-op when the query is unchanged.
        if (text == _state.value.query) return
        // The raw text is stored at once so the field reflects typing; load() trims it later, so a
        // trailing space still restarts the debounce.
        _state.update { it.copy(query = text) }
        // Each keystroke restarts the timer; only the last query within searchDebounceMs triggers
        // a load.
        searchJob?.cancel()
        searchJob = scope().launch {
            delay(searchDebounceMs)
            load()
        }
    }

    /** Apply the query immediately, cancelling any pending debounce. */
    fun searchNow() {
        // Cancelling the pending debounce avoids a second, redundant load for the same query.
        searchJob?.cancel()
        searchJob = null
        launch(LoadSearchNow())
    }

    /** Select a row: open the detail panel in its loading state, then fetch the summary
     *  artifact for that session. */
    suspend fun select(session: HuddleSessionSummary) {
        // Opening in the loading state also marks which session the result below belongs to.
        _state.update { it.copy(selected = MeetingDetail(session = session)) }
        val detail = try {
            val items = decodeArtifacts(
                api.send("GET", "/realtime/huddles/${session.id}/artifacts"),
            )
            val summary = items
                .filter { it.artifactType == "summary" && it.content.isNotBlank() }
                .maxByOrNull { it.created ?: "" }
            // A null content means no non-blank summary exists; the panel then leaves loading with
            // no text and no error.
            MeetingDetail(session, false, summary?.content)
        } catch (error: ApiException) {
            MeetingDetail(session, false, error = error.userMessage)
        }
        // Install only if the user has not moved to another session meanwhile.
        _state.update { current ->
            if (current.selected?.session?.id == session.id) current.copy(selected = detail)
                else current
        }
    }

    /** Close the detail panel. */
    fun dismissDetail() {
        _state.update { it.copy(selected = null) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * True when an inbound event should drive a live list refresh: the list has loaded,
     * the type is one of [REFRESH_EVENTS], and the event belongs to this workspace.
     * `workspace.resync` always does; otherwise a payload `workspace_id` decides, and
     * failing that the payload's or envelope's channel must either show up in the active
     * list or pass [isWorkspaceChannel].
     */
    fun isRefreshTrigger(event: SocketEvent): Boolean {
        val current = _state.value
        // Before the first load there is no list to refresh, so live events are dropped until
        // hasLoaded.
        if (!current.hasLoaded || event.type !in REFRESH_EVENTS) return false
        if (event.type == "workspace.resync") return true // explicit tenant reconcile
        val data = event.data
        // An explicit workspace id is decisive either way; the channel checks below apply only
        // when it is absent.
        stringOrNull(data["workspace_id"])?.let { return it == current.workspaceId }
        // A channel is in scope when the active list already shows a session on it, or
        // when the candidate belongs to the active workspace's channels.
        val channel = stringOrNull(data["channel_id"]) ?: event.channelId ?: return false
        return current.sessions.any { it.channel == channel } || isWorkspaceChannel(channel)
    }

    /** Reload the list in the background when [event] is a refresh trigger. */
    suspend fun handleSocketEvent(event: SocketEvent) {
        if (isRefreshTrigger(event)) load(background = true)
    }

    /** Attach the live event flow; no-op while already attached. */
    fun attach(events: Flow<SocketEvent>) {
        // A second attach while collecting would double every refresh, so it is ignored until
        // detach or the job ends.
        if (attachJob?.isActive == true) return
        attachJob = scope().launch(block = ReloadOnRefreshTrigger(events, this))
    }

    /** Stop collecting the live event flow. */
    fun detach() {
        attachJob?.cancel()
        attachJob = null
    }
}
