/*
 * Keeps a per-user presence map, exposed as a read-only StateFlow and filled from two sources:
 * realtime events collected through attach into handle, and DM member statuses passed to seed.
 * Events overwrite existing entries, while seeding only fills users that have no entry yet, so
 * seeding after events never rolls back live values. Statuses outside the known set are dropped.
 */
package com.fenraro.app.feature.presence

import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.model.DMMember
import com.fenraro.app.core.realtime.RealtimeHub
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.core.realtime.ofType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keeps the latest realtime presence status per user.
 */
class PresenceStore {
    private val _statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val statuses: StateFlow<Map<String, String>> = _statuses.asStateFlow()

    /** Effective status for a user; unknown presence shows as offline. */
    fun statusFor(userId: String): String = _statuses.value[userId] ?: OFFLINE

    private var job: Job? = null

    fun attach(hub: RealtimeHub, scope: CoroutineScope) {
        // Cancels any earlier collector so that attaching again never leaves two jobs writing the
        // map.
        job?.cancel()
        job = scope.launch {
            hub.events.ofType(*EVENT_TYPES).collect { handle(it) }
        }
    }

    fun handle(event: SocketEvent) {
        // The user id comes from the event, falling back to the payload's user_id; with neither,
        // the event is ignored.
        val userId = event.userId ?: event.data.str("user_id") ?: return
        val status =
            when (event.type) {
                "presence.change" -> event.data.str("status")?.takeIf { it in KNOWN } ?: return
                "user.online" -> ONLINE
                "user.offline" -> OFFLINE
                else -> return
            }
        // Adding the pair replaces any existing entry, so the latest event wins.
        _statuses.update { it + (userId to status) }
    }

    /** Seeds statuses from the members of the given DM channels; live values win. */
    fun seed(dms: List<DMChannel>) {
        val members = dms.flatMap { dm -> dm.members.orEmpty() }
        val seeded =
            members.mapNotNull { m ->
                val status = m.status ?: return@mapNotNull null
                if (status in KNOWN) m.userId to status else null
            }.toMap()
        // In seeded + it the right map wins on clashes: a user seeded as away but already online
        // stays online.
        if (seeded.isNotEmpty()) _statuses.update { seeded + it }
    }

    /** Drops all known statuses. */
    fun clear() {
        _statuses.value = emptyMap()
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content

    companion object {
        const val OFFLINE = "offline"
        const val ONLINE = "online"

        private val KNOWN = setOf("online", "away", "dnd", "offline")
        private val EVENT_TYPES = arrayOf("presence.change", "user.online", "user.offline")
    }
}
