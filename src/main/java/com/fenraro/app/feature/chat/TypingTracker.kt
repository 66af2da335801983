package com.fenraro.app.feature.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Tracks who is typing per channel from `user_typing` events, with a ~5s
 * expiry per entry (a fresh start refreshes it). Own-user events are ignored.
 *
 * Expiry timers run on the supplied [scope]; they are cancelled on a fresh
 * start or [onStopTyping].
 */
class TypingTracker(
    private val scope: CoroutineScope,
    private val currentUserId: () -> String?,
    private val expiryMs: Long = TypingConfig.EXPIRY_MS,
) {
    private val _typing = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val typing: StateFlow<Map<String, Set<String>>> = _typing.asStateFlow()

    private val timers = HashMap<Pair<String, String>, Job>()

    /** Users currently typing in [channelId]. */
    fun usersTyping(channelId: String): Set<String> = _typing.value[channelId] ?: emptySet()

    fun onTyping(channelId: String, userId: String) {
        // Events for the current user never show an indicator; a null current id matches no one.
        if (userId == currentUserId()) return
        _typing.update { map ->
            val users = (map[channelId] ?: emptySet()) + userId
            map + (channelId to users)
        }

        val key = channelId to userId
        // The previous timer is cancelled so a refresh restarts the full expiry rather than
        // letting the old timer remove the user early.
        timers.remove(key)?.cancel()
        timers[key] = scope.launch {
            delay(expiryMs)
            // Drops its own map entry before removing the user; a later onTyping will have
            // replaced the key with a new job anyway.
            timers.remove(key)
            removeUser(channelId, userId)
        }
    }

    fun onStopTyping(channelId: String, userId: String) {
        timers.remove(channelId to userId)?.cancel()
        removeUser(channelId, userId)
    }

    private fun removeUser(channelId: String, userId: String) {
        _typing.update { map ->
            val users = (map[channelId] ?: emptySet()) - userId
            // Channels with no typers are removed entirely, so the map never holds empty sets.
            if (users.isEmpty()) map - channelId else map + (channelId to users)
        }
    }

    companion object {
        /** Indicator copy: "X is typing…" / "Several people are typing…". */
        fun label(names: List<String>): String =
            when (names.size) {
                // No typers gives an empty label so the indicator can be hidden.
                0 -> ""
                1 -> "${names[0]} is typing…"
                2 -> "${names[0]} and ${names[1]} are typing…"
                else -> "Several people are typing…"
            }
    }
}
