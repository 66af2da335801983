package com.fenraro.app.feature.chat.text

import com.fenraro.app.core.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Owner-scoped, batched resolver for N0 markdown task links. Batches
 * `POST /workspaces/{ws}/boards/tasks/resolve` rather than one request per task;
 * states live in an in-memory [StateFlow] map keyed by lowercase id.
 *
 * Guest safety is enforced in the ACTIVE-STATE READER, not only the lifecycle
 * layer: [isGuest] = true forces [TaskLinkState.Inaccessible] for every id
 * regardless of queue/cache contents, and guest ids are never batched.
 *
 * Construct with an explicit [scope]; [fetcher] performs the batch lookup.
 */
class TaskLinkResolver(
    private val scope: CoroutineScope,
    internal val fetcher: suspend (workspaceId: String, ids: List<String>) -> Map<String, TaskResolveEntry>,
    private val batchDelayMs: Long = 30,
) {
    private val _states = MutableStateFlow<Map<String, TaskLinkState>>(emptyMap())
    val states: StateFlow<Map<String, TaskLinkState>> = _states.asStateFlow()

    private val queue = LinkedHashSet<String>()
    private val failed = HashSet<String>()
    private var flushJob: Job? = null

    private var isGuest: Boolean? = null

    /** Active workspace context. */
    var workspaceId: String? = null
        private set

    private var identity: String? = null
    private var generation = 0

    fun isGuest(): Boolean? = isGuest

    /**
     * (Re)configure the owner scope for the active room. A changed
     * workspace/user clears the cache.
     */
    @Synchronized
    fun configure(workspaceId: String?, userId: String?, isGuest: Boolean?) {
        this.isGuest = isGuest
        val next = if (workspaceId != null && userId != null) "$workspaceId|$userId" else null
        // When the workspace and user pair is the same, the cache is kept and only the guest flag
        // is updated.
        if (next == identity) return
        clear()
        identity = next
        this.workspaceId = if (next != null) workspaceId else null
    }

    /** Full reset. */
    @Synchronized
    fun reset() {
        clear()
        identity = null
        workspaceId = null
        isGuest = null
    }

    private fun clear() {
        // The generation bump invalidates any flush already in flight.
        generation += 1
        flushJob?.cancel()
        flushJob = null
        queue.clear()
        failed.clear()
        _states.value = emptyMap()
    }

    /**
     * Current state for one id — derived, not fetched. Guest = Inaccessible
     * regardless of cache/queue contents.
     */
    fun state(taskId: String): TaskLinkState? {
        // This check runs on every read, so guests never see cached states even when the map is
        // not empty.
        if (isGuest == true) return TaskLinkState.Inaccessible
        return _states.value[taskId.lowercase()]
    }

    /** Map for one markdown's ids. Guest = Inaccessible per id. */
    fun statesFor(ids: List<String>, all: Map<String, TaskLinkState> = _states.value): Map<String, TaskLinkState> {
        if (isGuest == true) {
            return ids.associate { it.lowercase() to TaskLinkState.Inaccessible }
        }
        return ids
            .mapNotNull { id -> all[id.lowercase()]?.let { id.lowercase() to it } }
            .toMap()
    }

    /** Queue + schedule a flush after [batchDelayMs]. Only for known non-guests. */
    @Synchronized
    fun ensure(ids: List<String>) {
        // A null isGuest (not yet known) blocks fetching just like true, so nothing is requested
        // before configure confirms a non-guest.
        if (isGuest != false || workspaceId == null) return
        val current = _states.value
        val fresh = ids.map { it.lowercase() }.filter {
            N0ArtifactLinks.isUuid(it) && !current.containsKey(it) && !queue.contains(it) && !failed.contains(it)
        }
        if (fresh.isEmpty()) return
        queue.addAll(fresh)
        // Marking ids Pending up front makes later ensure calls skip them through the containsKey
        // check, so an id is never queued twice.
        _states.update { it + fresh.associateWith<String, TaskLinkState> { TaskLinkState.Pending } }
        // Only one flush job runs per delay window, so calls made during the window join the same
        // batch. For example, with a CHUNK of 100, 250 ids make three requests.
        if (flushJob == null) {
            val g = generation
            flushJob = scope.launch {
                delay(batchDelayMs)
                flush(g)
            }
        }
    }

    /** Explicit retry — re-queue ids that failed. */
    fun retryFailed() {
        val ids = synchronized(this) {
            val list = failed.toList()
            failed.clear()
            list
        }
        if (ids.isNotEmpty()) ensure(ids)
    }

    /** Runs the pending queue now. */
    suspend fun flush() {
        flush(synchronized(this) { generation })
    }

    private suspend fun flush(gen: Int) {
        val (ws: String, ids: List<String>) = synchronized(this) {
            flushJob = null
            val ws = workspaceId
            // Reading the generation and workspace and draining the queue under one lock means
            // that ids queued after this point start a new flush job instead of joining a batch
            // that is already being sent.
            if (gen != generation || ws == null) return
            val batch = queue.toList()
            queue.clear()
            ws to batch
        }
        if (ids.isEmpty()) return

        // Fetch chunks in parallel, collecting all results before touching state.
        val results = coroutineScope {
            ids.chunked(CHUNK).map { chunk ->
                async {
                    // runCatching turns a failing chunk into null, so one chunk throwing does not
                    // cancel its sibling chunks in the coroutineScope.
                    chunk to runCatching { fetcher(ws, chunk) }.getOrNull()
                }
            }.map { it.await() }
        }
        synchronized(this) {
            // A configure or reset that ran while the fetch was in flight bumps generation, so the
            // stale results are dropped instead of being written into the cleared map.
            if (gen != generation) return
            for ((chunk, map) in results) {
                if (map != null) {
                    _states.update { current ->
                        current + chunk.associateWith { id ->
                            val meta = map[id]?.meta
                            // An id that the response omits or returns without meta becomes
                            // Inaccessible, not Pending, so it is not queued again.
                            if (meta != null) TaskLinkState.Resolved(meta) else TaskLinkState.Inaccessible
                        }
                    }
                } else {
                    // Batch threw → whole chunk clears to retryable (pending entries
                    // removed, ids remembered as failed).
                    _states.update { current ->
                        current.filterKeys { !(it in chunk && current[it] == TaskLinkState.Pending) }
                    }
                    // Failed ids are not queued again by ensure, so a failing lookup never loops
                    // on its own; only retryFailed sends them again.
                    failed.addAll(chunk)
                }
            }
        }
    }

    companion object {
        const val CHUNK = 100

        /** Production fetcher — the real batch-resolve call. */
        fun apiFetcher(
            api: ApiClient,
        ): suspend (String, List<String>) -> Map<String, TaskResolveEntry> = { ws, ids ->
            api.request(
                "POST",
                "/workspaces/$ws/boards/tasks/resolve",
                TaskResolveResponse.serializer(),
                buildJsonObject { put("task_ids", JsonArray(ids.map { JsonPrimitive(it) })) },
            ).results
        }
    }
}
