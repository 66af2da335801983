package com.fenraro.app.feature.chat.text

/**
 * Fetch state of a task link.
 *
 *  - Pending      = fetch in flight
 *  - Resolved     = fetch succeeded · carries the task metadata in Resolved.meta
 *  - Inaccessible = the task could not be resolved
 */
sealed interface TaskLinkState {
    /** Fetch in flight. */
    data object Pending : TaskLinkState

    /** Fetch succeeded · holds the resolved task metadata. */
    data class Resolved(val meta: TaskLinkMeta) : TaskLinkState

    /** The task could not be resolved. */
    data object Inaccessible : TaskLinkState
}
