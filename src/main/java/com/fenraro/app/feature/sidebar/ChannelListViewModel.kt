package com.fenraro.app.feature.sidebar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.ChannelsResponse
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.MembersResponse
import com.fenraro.app.core.model.NotifyMode
import com.fenraro.app.core.model.WorkspaceMember
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.app.core.realtime.SocketEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** `GET /workspaces/{id}/unread-summary`: unread message counts by conversation id. */
@Serializable
internal data class UnreadSummary(
    @SerialName("unread_counts") val unreadCounts: Map<String, Int> = emptyMap(),
)

/** `POST /workspaces/{id}/dms`. */
@Serializable
internal data class CreateDMRequest(@SerialName("user_ids") val userIds: List<String>)

/**
 * The sidebar of one workspace: channels, DMs, members, agents and apps, the unread counts and
 * the open conversation, kept live from the socket.
 */
class ChannelListViewModel(
    internal val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String,
    private val clock: () -> Long = WallClockMillis,
) : ViewModel() {

    internal val _state = MutableStateFlow(SidebarState())
    val state: StateFlow<SidebarState> = _state.asStateFlow()

    private val _tab = MutableStateFlow(SidebarTab.CHATS)
    val tab: StateFlow<SidebarTab> = _tab.asStateFlow()

    private val _page = MutableStateFlow<SidebarPage?>(null)
    val page: StateFlow<SidebarPage?> = _page.asStateFlow()

    /** Notification-mode taps still being saved, by conversation. */
    internal val pendingNotify = ConcurrentHashMap<String, NotifyMode>()

    /** When each conversation's notification mode last settled (a sequence number). */
    internal val notifyChangedAt = ConcurrentHashMap<String, Long>()
    internal val notifySeq = AtomicLong(0)

    /** The workspace being shown (set at once by [fetchAll]; the state's id follows its data). */
    private var currentWorkspaceId: String? = null

    /** The conversation on screen, whose messages never count as unread. */
    private var viewingId: String? = null

    private var socketJob: Job? = null

    /** Last time the lists were fetched, from [clock]. */
    private var fetchedAt = 0L

    fun selectTab(tab: SidebarTab) { _tab.value = tab }

    fun openPage(page: SidebarPage?) { _page.value = page }

    // ── socket ──

    fun attach(events: Flow<SocketEvent>) {
        socketJob?.cancel()
        socketJob = viewModelScope.launch(block = CollectSocketEvents(events, this))
    }

    fun detach() {
        socketJob?.cancel()
        socketJob = null
    }

    fun handleSocketEvent(event: SocketEvent) {
        val ws = currentWorkspaceId ?: return
        val data = event.data
        when (event.type) {
            PhoenixSocket.RESYNC -> viewModelScope.launch { fetchAll(ws) }
            "message.new" -> {
                val channelId = event.channelId ?: data.str("channel_id") ?: return
                val s = _state.value
                val known = s.channels.any { it.id == channelId } || s.dms.any { it.id == channelId }
                // A message in a conversation not listed yet: a new DM or channel, so reload them.
                if (!known) {
                    viewModelScope.launch { fetchDMs(ws); fetchChannels(ws); fetchUnreadSummary(ws) }
                    return
                }
                val sender = (data["user"] as? JsonObject)?.str("id") ?: data.str("user_id")
                _state.update { st ->
                    // The DM with the newest message moves to the top.
                    val dms = st.dms.firstOrNull { it.id == channelId }?.let { dm -> listOf(dm) + (st.dms - dm) } ?: st.dms
                    val counted = channelId != viewingId && data.str("parent_id") == null
                    st.copy(
                        dms = dms,
                        unreadByChannel = if (counted) st.unreadByChannel + (channelId to st.unreadCount(channelId) + 1) else st.unreadByChannel,
                        typing = sender?.let { st.typing.without(channelId, it) } ?: st.typing,
                    )
                }
            }
            "dm.created" -> {
                val dm = runCatching { nzeroJson.decodeFromJsonElement(DMChannel.serializer(), data) }.getOrNull() ?: return
                _state.update { st -> if (st.dms.any { it.id == dm.id }) st else st.copy(dms = listOf(dm) + st.dms) }
            }
            "typing", "stop_typing" -> {
                val channelId = event.channelId ?: data.str("channel_id") ?: return
                val user = event.userId ?: data.str("user_id") ?: return
                _state.update { st ->
                    st.copy(
                        typing = if (event.type == "typing") st.typing + (channelId to st.typing[channelId].orEmpty() + user)
                        else st.typing.without(channelId, user),
                    )
                }
            }
        }
    }

    // ── fetching ──

    /** Loads everything for [workspaceId] at once; switching workspace clears the old lists. */
    suspend fun fetchAll(workspaceId: String) {
        if (_state.value.workspaceId != workspaceId) {
            _state.value = SidebarState(draftChannelIds = _state.value.draftChannelIds)
            viewingId = null
            loadCached(workspaceId)
        }
        currentWorkspaceId = workspaceId
        _state.update { it.copy(isLoading = true, error = null) }
        coroutineScope {
            launch(block = FetchChannels(this@ChannelListViewModel, workspaceId))
            launch(block = FetchDMs(this@ChannelListViewModel, workspaceId))
            launch(block = FetchMembers(this@ChannelListViewModel, workspaceId))
            launch(block = FetchUnreadSummary(this@ChannelListViewModel, workspaceId))
        }
        fetchedAt = clock()
        if (currentWorkspaceId == workspaceId) _state.update { it.copy(workspaceId = workspaceId, isLoading = false) }
    }

    suspend fun fetchChannels(workspaceId: String) {
        _state.update { it.copy(isLoadingChannels = true) }
        load(workspaceId, "/workspaces/$workspaceId/channels", ChannelsResponse.serializer()) { it.channels }
            ?.let { list ->
                save(workspaceId, KEY_CHANNELS, list, CHANNELS)
                update(workspaceId) { it.copy(channels = list) }
            }
        _state.update { it.copy(isLoadingChannels = false) }
    }

    suspend fun fetchDMs(workspaceId: String) {
        _state.update { it.copy(isLoadingDMs = true) }
        load(workspaceId, "/workspaces/$workspaceId/dms", DMS) { it }
            ?.let { list ->
                save(workspaceId, KEY_DMS, list, DMS)
                update(workspaceId) { it.copy(dms = list) }
            }
        _state.update { it.copy(isLoadingDMs = false) }
    }

    suspend fun fetchMembers(workspaceId: String) {
        load(workspaceId, "/workspaces/$workspaceId/members", MembersResponse.serializer()) { it.members }
            ?.let { list ->
                save(workspaceId, KEY_MEMBERS, list, MEMBERS)
                update(workspaceId) { it.copy(members = list) }
            }
    }

    suspend fun fetchUnreadSummary(workspaceId: String) {
        load(workspaceId, "/workspaces/$workspaceId/unread-summary", UnreadSummary.serializer()) { it.unreadCounts }
            ?.let { counts ->
                // The conversation on screen is read as it arrives.
                update(workspaceId) { it.copy(unreadByChannel = viewingId?.let { id -> counts - id } ?: counts) }
            }
    }

    suspend fun fetchApps(workspaceId: String) {
        _state.update { it.copy(isLoadingApps = true) }
        load(workspaceId, "/workspaces/$workspaceId/apps/", APPS) { it }
            ?.let { list -> update(workspaceId) { it.copy(apps = list) } }
        _state.update { it.copy(isLoadingApps = false) }
    }

    /** Pull to refresh. */
    fun refresh() {
        val ws = currentWorkspaceId ?: return
        viewModelScope.launch { fetchAll(ws) }
    }

    /** Back in the foreground: the lists may have changed while the socket was paused. */
    suspend fun refreshOnForeground() {
        val ws = currentWorkspaceId ?: return
        fetchAll(ws)
    }

    private suspend fun <R, T> load(workspaceId: String, path: String, serializer: KSerializer<R>, pick: (R) -> T): T? =
        try {
            pick(api.request("GET", path, serializer))
        } catch (e: ApiException) {
            update(workspaceId) { it.copy(error = e.userMessage) }
            null
        }

    /** Applies [change] only while [workspaceId] is still the one shown. */
    private fun update(workspaceId: String, change: (SidebarState) -> SidebarState) {
        if (currentWorkspaceId == workspaceId) _state.update(change)
    }

    private suspend fun loadCached(workspaceId: String) {
        val scope = runCatching { accountScope() }.getOrNull() ?: return
        val channels = cache.load(CHANNELS, scope, cacheChannel(workspaceId), KEY_CHANNELS).orEmpty()
        val dms = cache.load(DMS, scope, cacheChannel(workspaceId), KEY_DMS).orEmpty()
        val members = cache.load(MEMBERS, scope, cacheChannel(workspaceId), KEY_MEMBERS).orEmpty()
        _state.update { it.copy(channels = channels, dms = dms, members = members) }
    }

    private suspend fun <T> save(workspaceId: String, key: String, value: List<T>, serializer: KSerializer<List<T>>) {
        val scope = runCatching { accountScope() }.getOrNull() ?: return
        runCatching { cache.save(value, serializer, scope, cacheChannel(workspaceId), key) }
    }

    // ── the open conversation ──

    fun showConversation(ref: ConversationRef) {
        _state.update { it.copy(openConversation = ref) }
    }

    fun closeConversation() {
        _state.update { it.copy(openConversation = null) }
    }

    /** The conversation is on screen: it is read, and its new messages stay read. */
    fun onConversationVisible(id: String) {
        viewingId = id
        _state.update { it.copy(unreadByChannel = it.unreadByChannel - id) }
    }

    fun onConversationHidden(id: String) {
        if (viewingId == id) viewingId = null
    }

    /** Something covers the conversation: stop treating it as read; returns what to resume. */
    fun pauseViewing(): String? = viewingId.also { viewingId = null }

    fun resumeViewing(id: String?) {
        if (id != null) onConversationVisible(id)
    }

    fun clearTyping(id: String) {
        _state.update { it.copy(typing = it.typing - id) }
    }

    // ── drafts ──

    fun setDrafts(ids: Set<String>) {
        _state.update { it.copy(draftChannelIds = ids) }
    }

    /** A draft key was stored; thread drafts do not mark a conversation. */
    fun noteDraftScope(key: String) {
        if (key.startsWith("thread-")) return
        _state.update { it.copy(draftChannelIds = it.draftChannelIds + key) }
    }

    // ── notification modes ──

    /** Sets a conversation's notification mode at once and saves it; returns the failure message. */
    suspend fun setNotifyMode(channelId: String, mode: NotifyMode): String? {
        val previous = _state.value.notifyByChannel[channelId]
        pendingNotify[channelId] = mode
        _state.update { it.copy(notifyByChannel = it.notifyByChannel + (channelId to mode)) }
        // Saved in the view model's scope, so leaving the screen does not abandon the save.
        return viewModelScope.async(block = SaveNotifyMode(mode, this, channelId, previous)).await()
    }

    suspend fun setDmChannelNotifyMode(channelId: String, mode: NotifyMode): String? = setNotifyMode(channelId, mode)

    // ── creating and leaving ──

    /** Creates (or gets back) the DM with [userIds] and lists it first. */
    suspend fun createDM(workspaceId: String, userIds: List<String>): DMChannel {
        val body = nzeroJson.encodeToJsonElement(CreateDMRequest.serializer(), CreateDMRequest(userIds))
        val dm = api.request("POST", "/workspaces/$workspaceId/dms", DMChannel.serializer(), body)
        update(workspaceId) { st -> st.copy(dms = listOf(dm) + st.dms.filter { it.id != dm.id }) }
        return dm
    }

    /** Creates a channel under its normalized name. */
    suspend fun createChannel(workspaceId: String, name: String, description: String, isPrivate: Boolean): Channel {
        val request = CreateChannelRequest(
            name = normalizeChannelName(name),
            description = description.trim().ifEmpty { null },
            type = if (isPrivate) "private" else "public",
        )
        val body = nzeroJson.encodeToJsonElement(CreateChannelRequest.serializer(), request)
        val channel = api.request("POST", "/workspaces/$workspaceId/channels", Channel.serializer(), body)
        update(workspaceId) { st -> st.copy(channels = st.channels.filter { it.id != channel.id } + channel) }
        return channel
    }

    /** Hides a DM from the list (the conversation is kept); it comes back with its next message. */
    fun closeDM(id: String) {
        val before = _state.value
        _state.update { st ->
            st.copy(
                dms = st.dms.filter { it.id != id },
                openConversation = st.openConversation?.takeIf { it.id != id },
            )
        }
        viewModelScope.launch {
            try {
                api.send("POST", "/dms/$id/close/")
            } catch (e: ApiException) {
                _state.update { it.copy(dms = before.dms, error = e.userMessage) }
            }
        }
    }

    /** Leaves a group DM; returns the failure message, or null when it is left. */
    suspend fun leaveDM(id: String): String? = try {
        api.send("POST", "/dms/$id/leave/")
        _state.update { st ->
            st.copy(
                dms = st.dms.filter { it.id != id },
                unreadByChannel = st.unreadByChannel - id,
                openConversation = st.openConversation?.takeIf { it.id != id },
            )
        }
        null
    } catch (e: ApiException) {
        e.userMessage
    }

    /** Removes an agent from the workspace; false when the server refused. */
    suspend fun deleteAgent(workspaceId: String, userId: String): Boolean = try {
        api.send("DELETE", "/workspaces/$workspaceId/bots/workspace-bots/$userId/")
        update(workspaceId) { st -> st.copy(members = st.members.filter { it.userId != userId }) }
        true
    } catch (e: ApiException) {
        false
    }

    companion object {
        private const val KEY_CHANNELS = "channels"
        private const val KEY_DMS = "dms"
        private const val KEY_MEMBERS = "members"
        private val CHANNELS = ListSerializer(Channel.serializer())
        private val DMS = ListSerializer(DMChannel.serializer())
        private val MEMBERS = ListSerializer(WorkspaceMember.serializer())
        private val APPS = ListSerializer(HostedAppSummary.serializer())

        private fun cacheChannel(workspaceId: String) = "_sidebar/$workspaceId"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            accountScope: () -> String,
        ): ViewModelProvider.Factory = ChannelListViewModelFactory(api, cache, accountScope)
    }
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun Map<String, Set<String>>.without(channelId: String, user: String): Map<String, Set<String>> {
    val left = this[channelId].orEmpty() - user
    return if (left.isEmpty()) this - channelId else this + (channelId to left)
}
