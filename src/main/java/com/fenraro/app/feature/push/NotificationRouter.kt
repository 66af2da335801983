package com.fenraro.app.feature.push

import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.Workspace
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.feature.sidebar.ConversationRef

/**
 * Resolves a push tap to a conversation before any app state is changed; a failed or superseded
 * resolve leaves the previously stored state alone.
 *
 * The API calls are injected as plain suspend functions so the resolve/freshness/take logic
 * can be exercised without a live [ApiClient].
 */
class NotificationRouter(
    private val getChannel: suspend (channelId: String) -> Channel,
    private val getDM: suspend (channelId: String) -> DMChannel,
    private val getWorkspaces: suspend () -> List<Workspace>,
) {
    data class Destination(
        val channel: Channel,
        val dm: DMChannel?,
        val workspace: Workspace,
        val messageId: String?,
    ) {
        /**
         * A DM is titled by dm.title relative to the current user; other channels use their name
         * and are private when type is "private".
         */
        fun conversationRef(currentUserId: String?): ConversationRef =
            if (dm != null) ConversationRef(channel.id, dm.title(currentUserId), isDM = true)
            else ConversationRef(channel.id, channel.name, isDM = false, isPrivate = channel.type == "private")
    }

    /**
     * Thrown when the channel's workspace is missing from the given list and also from a fresh
     * workspace fetch.
     */
    class WorkspaceUnavailable : Exception("This conversation’s workspace is unavailable.")

    /** Token of the current request; bumped on every `cancel()` so older resolves become stale. */
    @Volatile
    private var requestId = 0L

    @Volatile
    var destination: Destination? = null
        private set
    @Volatile
    var isRouting: Boolean = false
        private set

    /** Drops any pending destination and invalidates in-flight resolves. */
    fun cancel() {
        // requestId is @Volatile, but this increment is a read then a write, not one atomic step.
        requestId += 1
        destination = null
        isRouting = false
    }

    /** Starts a new request and returns its token. */
    fun begin(): Long {
        // Calling cancel() first bumps requestId, so any resolve still running under the previous
        // token turns stale.
        cancel()
        isRouting = true
        return requestId
    }

    /**
     * Stores the destination once it has been resolved. If another request (or `cancel()`) arrived
     * while this resolved, the result is discarded rather than clobbering the newer one.
     * `request` defaults to `begin()`; that default is evaluated *before* `resolve`'s body runs.
     */
    suspend fun resolve(
        request: Long = begin(),
        channelId: String,
        messageId: String?,
        workspaces: List<Workspace>,
    ): Destination? {
        // Re-checked after every suspend call: a cancel() or newer begin() during the call changes
        // requestId, and the result is dropped instead of overwriting the newer request.
        if (isStale(request)) return null
        try {
            val channelValue = getChannel(channelId)
            if (isStale(request)) return null
            val dmValue = if (channelValue.type == "dm") getDM(channelId) else null
            if (isStale(request)) return null

            // Workspaces are refetched only when the given list lacks the channel's workspace; if
            // the fresh list also lacks it, WorkspaceUnavailable is thrown.
            var available = workspaces
            if (available.none { it.id == channelValue.workspace }) {
                // The given list lacks the channel's workspace, so fetch a fresh one.
                available = getWorkspaces()
            }
            if (isStale(request)) return null
            val workspace = available.firstOrNull { it.id == channelValue.workspace }
                ?: throw WorkspaceUnavailable()

            val resolved = Destination(channel = channelValue, dm = dmValue, workspace = workspace, messageId = messageId)
            destination = resolved
            return resolved
        } catch (error: Exception) {
            // A stale request swallows its own failure and returns null; only the current request
            // clears routing state and rethrows.
            if (isStale(request)) return null
            cancel()
            throw error
        }
    }

    private fun isStale(request: Long): Boolean = requestId != request

    /** Consumes the pending destination, but only when it targets `workspaceId`. */
    fun takeDestination(workspaceId: String): Destination? {
        // A destination for another workspace is kept, not consumed, so it can still be taken once
        // that workspace is active.
        val current = destination ?: return null
        if (current.workspace.id != workspaceId) return null
        cancel()
        return current
    }

    companion object {
        fun create(api: ApiClient): NotificationRouter = NotificationRouter(
            getChannel = { api.request("GET", "/channels/$it/", com.fenraro.app.core.model.Channel.serializer()) },
            getDM = { api.request("GET", "/dms/$it/", com.fenraro.app.core.model.DMChannel.serializer()) },
            getWorkspaces = { api.request("GET", "/workspaces", com.fenraro.app.core.model.WorkspacesResponse.serializer()).workspaces },
        )
    }
}
