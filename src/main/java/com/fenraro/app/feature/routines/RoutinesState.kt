package com.fenraro.app.feature.routines

import com.fenraro.app.core.model.Channel
import com.fenraro.app.feature.studio.StudioBot

/** The routines area: the list, the open routine with its runs, and the editor's draft. */
data class RoutinesState(
    val routines: List<Routine> = emptyList(),
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    /** The open routine; its runs are null until loaded. */
    val detail: RoutineDetail? = null,
    val isLoadingRuns: Boolean = false,
    val isRunning: Boolean = false,
    /** The editor's form, null when closed; [editingId] is null for a new routine. */
    val draft: RoutineDraft? = null,
    val editingId: String? = null,
    val isSaving: Boolean = false,
    /** Picker choices: the workspace's agents and channels. */
    val agents: List<StudioBot> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val error: String? = null,
    val notice: String? = null,
)
