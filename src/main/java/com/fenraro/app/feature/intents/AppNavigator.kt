package com.fenraro.app.feature.intents

import com.fenraro.app.core.model.Workspace
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.feature.push.NotificationRouter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Glue between [DeepLinks] parsing and [NotificationRouter] channel resolution.
 *
 * Flow:
 * 1. [submit] / [submitUri] parse a deep link and expose the route as [pending].
 * 2. [resolve] claims it ([consume]), pins a [NotificationRouter.begin] generation,
 *    resolves the channel and stages the [NotificationRouter.Destination]; if the
 *    target workspace isn't the current one it is returned so the caller can switch.
 * 3. [takeDestination] claims the staged destination so it can't fire twice.
 *
 * A message scroll target for the opened channel is kept in [scrollTarget], which the
 * conversation screen consumes once.
 */
class AppNavigator(val router: NotificationRouter) {

    private val _pending = MutableStateFlow<AppRoute?>(null)
    /** A parsed but not-yet-handled deep link (`null` = nothing to do). */
    val pending: StateFlow<AppRoute?> = _pending.asStateFlow()

    private val _destination = MutableStateFlow<NotificationRouter.Destination?>(null)
    /** A staged, resolved tap destination awaiting the UI. */
    val destination: StateFlow<NotificationRouter.Destination?> = _destination.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    /**
     * A user-visible navigation error: the channel/workspace could not be
     * resolved, so the app did NOT navigate.
     */
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _scrollTarget = MutableStateFlow<Pair<String, String>?>(null)
    /** `(channelId, messageId)` the conversation screen should center once. */
    val scrollTarget: StateFlow<Pair<String, String>?> = _scrollTarget.asStateFlow()

    private val _huddlePrompt =
        MutableStateFlow<com.fenraro.app.feature.push.NotificationRouter.Destination?>(null)
    /**
     * When non-null, the resolved destination of a huddle-call route that should
     * prompt the user to join. [dismissHuddlePrompt] clears it.
     */
    val huddlePrompt: StateFlow<com.fenraro.app.feature.push.NotificationRouter.Destination?> =
        _huddlePrompt.asStateFlow()

    /** Stage a parsed route for the UI to consume. */
    fun submit(route: AppRoute) {
        _error.value = null
        _pending.value = route
    }

    /** Parse and stage a deep-link URI (see [DeepLinks.parse]). Returns true if handled. */
    fun submitUri(uri: String): Boolean {
        val route = DeepLinks.parse(uri)
        if (route != null) submit(route)
        return route != null
    }

    /**
     * Atomically claim [route] so a single deep link is handled exactly once. Only the
     * instance passed is cleared, so a newer route submitted since (a second tap) is
     * never clobbered by a stale caller.
     */
    fun consume(route: AppRoute) {
        // Compare-and-set relies on data-class equality, so an equal route resubmitted since is
        // cleared as well.
        _pending.compareAndSet(route, null)
    }

    /** Cancel the router and drop any resolved destination. */
    fun cancel() {
        // Cancelling the router first stops an in-flight resolve from staging after the
        // destination is cleared.
        router.cancel()
        _destination.value = null
    }

    /** Clear all staged navigation state. */
    fun reset() {
        router.cancel()
        _pending.value = null
        _destination.value = null
        _scrollTarget.value = null
        _huddlePrompt.value = null
        _error.value = null
    }

    /** Clear the staged [error] once the UI has surfaced it. */
    fun dismissError() {
        _error.value = null
    }

    /**
     * Clears only the prompt; the staged destination and scroll target stay.
     */
    fun dismissHuddlePrompt() {
        _huddlePrompt.value = null
    }

    /**
     * Consume the pending scroll target if it matches [channelId] (one-shot). Returns the
     * message id to center, or null when there is none / it belongs to another channel.
     */
    fun consumeScrollTarget(channelId: String): String? {
        val t = _scrollTarget.value ?: return null
        if (t.first != channelId) return null
        // If another caller already cleared or replaced the target, this leaves it alone but still
        // returns the id read earlier.
        _scrollTarget.compareAndSet(t, null)
        return t.second
    }

    /**
     * Resolve a [AppRoute.Conversation] into a [NotificationRouter.Destination].
     *
     * Consumes [route], takes a [NotificationRouter.begin] generation, then resolves and
     * stages the destination. If the destination workspace is not the current one, returns
     * it so the caller can switch. Returns null when the router returned no destination
     * or the workspace is already current.
     *
     * Error contract: an [ApiException] or [NotificationRouter.WorkspaceUnavailable]
     * fails the tap – the app does NOT navigate – and surfaces a user-visible [error].
     */
    suspend fun resolve(
        route: AppRoute.Conversation,
        workspaces: List<Workspace>,
        currentWorkspaceId: String?,
    ): Workspace? {
        // The route is claimed before the network call, so a failed resolve is not retried from
        // pending.
        consume(route)
        // The generation token lets the router drop this result if a newer tap or a cancel began
        // meanwhile.
        val token = router.begin()
        val dest = try {
            router.resolve(token, route.channelId, route.messageId, workspaces)
        } catch (e: ApiException) {
            _error.value = "Could not open this conversation. ${e.userMessage}"
            return null
        } catch (e: NotificationRouter.WorkspaceUnavailable) {
            _error.value = "Could not open this conversation. ${e.message}"
            return null
        }
        // A null destination leaves error unset, so this path navigates nowhere silently.
        if (dest == null) return null
        _destination.value = dest
        // The huddle prompt is staged even when the workspace must be switched first.
        if (route.huddleCall) _huddlePrompt.value = dest
        // A null current id never matches, so the destination workspace is always returned for
        // switching.
        return if (dest.workspace.id != currentWorkspaceId) dest.workspace else null
    }

    /** Claim the staged destination for [workspaceId] (one-shot, no-op if absent). */
    fun takeDestination(workspaceId: String): NotificationRouter.Destination? {
        val d = _destination.value ?: return null
        if (d.workspace.id != workspaceId) return null
        // The router's own staged copy is claimed too, keeping both sides one-shot.
        router.takeDestination(workspaceId)
        _destination.compareAndSet(d, null)
        // The scroll target is set only on claim, so the conversation screen sees it after the
        // channel opens.
        d.messageId?.let { _scrollTarget.value = d.channel.id to it }
        return d
    }
}
