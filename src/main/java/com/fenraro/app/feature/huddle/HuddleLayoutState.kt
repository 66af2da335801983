/*
 * Holds the chosen layout mode and the preferred participant and screen ids, and resolves them
 * against the current lists. The class is immutable, so focus returns a changed copy. When the
 * preferred id is absent, selection falls back to the first id. The AUTOMATIC mode is offered, and
 * kept as the shown mode, only while hasScreens is true.
 */
package com.fenraro.app.feature.huddle

import kotlin.math.max
import kotlin.math.min

internal data class HuddleLayoutState(
    val mode: Mode = Mode.AUTOMATIC,
    val participantId: String? = null,
    val screenId: String? = null,
) {
    enum class Mode(val label: String) {
        AUTOMATIC("Shared"),
        GALLERY("Gallery"),
        FOCUS("Focus"),
    }

    /**
     * Returns the remembered id if it is still in the list, otherwise the first id, and null for
     * an empty list.
     */
    fun focusedParticipant(ids: List<String>): String? =
        ids.firstOrNull { it == participantId } ?: ids.firstOrNull()

    fun focusedScreen(ids: List<String>): String? =
        ids.firstOrNull { it == screenId } ?: ids.firstOrNull()

    /**
     * The screenId is left unchanged, so the screen choice survives a switch to focus.
     */
    fun focus(id: String): HuddleLayoutState = copy(mode = Mode.FOCUS, participantId = id)

    /** Automatic mode falls back to the gallery when no screen is being shared. */
    fun displayedMode(hasScreens: Boolean): Mode =
        if (mode == Mode.AUTOMATIC && !hasScreens) Mode.GALLERY else mode

    /**
     * AUTOMATIC is appended last, so the order is Gallery, Focus, then Shared.
     */
    fun modes(hasScreens: Boolean): List<Mode> =
        listOf(Mode.GALLERY, Mode.FOCUS) + if (hasScreens) listOf(Mode.AUTOMATIC) else emptyList()

    companion object {
        fun screens(participants: List<CallParticipant>): List<CallParticipant> =
            participants.filter { !it.isLocal && it.hasScreen }

        /** Grid column count: at most 2, or 3 when wide, and never below 1. */
        fun columns(count: Int, wide: Boolean): Int =
            max(1, min(count, if (wide) 3 else 2))
    }
}
