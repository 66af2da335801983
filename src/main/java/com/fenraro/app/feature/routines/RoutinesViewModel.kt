package com.fenraro.app.feature.routines

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.fenraro.app.core.model.ChannelsResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.feature.studio.StudioBotsResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** `GET /workspaces/{ws}/bots/routines/`. */
@Serializable
private class RoutineList(val routines: List<Routine> = emptyList())

/** The routines of one workspace: list, detail with recent runs, create, edit, run now, delete. */
class RoutinesViewModel(private val api: ApiClient, private val workspaceId: String) : ViewModel() {
    private val _state = MutableStateFlow(RoutinesState())
    val state: StateFlow<RoutinesState> = _state.asStateFlow()

    private val base get() = "/workspaces/$workspaceId/bots/routines/"

    /**
     * Runs [block] in viewModelScope, so the suspend actions below are cancelled when the
     * ViewModel is cleared.
     */
    fun launch(block: suspend RoutinesViewModel.() -> Unit) {
        viewModelScope.launch { block() }
    }

    suspend fun load() {
        _state.update { it.copy(isLoading = true) }
        // hasLoaded is set on both outcomes; on failure the previous routines list stays as it
        // was.
        runCatching { api.request("GET", base, RoutineList.serializer()).routines }
            .onSuccess { list -> _state.update { it.copy(routines = list, isLoading = false, hasLoaded = true) } }
            .onFailure { e -> _state.update { it.copy(isLoading = false, hasLoaded = true, error = e.userMessage) } }
    }

    /** Opens [routine] and loads its recent runs. */
    suspend fun open(routine: Routine) {
        // Shows the routine at once with its runs still null, while the full detail loads.
        _state.update { it.copy(detail = RoutineDetail(routine), isLoadingRuns = true) }
        refreshDetail(routine.id)
    }

    private suspend fun refreshDetail(id: String) {
        // The result is dropped if the detail was closed or another routine was opened meanwhile,
        // so a late reply cannot overwrite it.
        runCatching { api.request("GET", "$base$id/", RoutineDetail.serializer()) }
            .onSuccess { d -> _state.update { if (it.detail?.routine?.id == id) it.copy(detail = d, isLoadingRuns = false) else it } }
            .onFailure { e -> _state.update { it.copy(isLoadingRuns = false, error = e.userMessage) } }
    }

    fun closeDetail() = _state.update { it.copy(detail = null, isLoadingRuns = false) }

    /** Fires the open routine now; its run shows in the recent runs. */
    suspend fun runNow() {
        // Does nothing when no routine is open.
        val id = _state.value.detail?.routine?.id ?: return
        _state.update { it.copy(isRunning = true) }
        runCatching { api.request("POST", "$base$id/fire/", JsonObject.serializer()) }
            .onSuccess { r ->
                val status = (r["status"] as? JsonPrimitive)?.content
                // A missing or non-primitive status falls back to the generic notice.
                _state.update { it.copy(isRunning = false, notice = if (status != null) "Routine run: $status" else "Routine started") }
                // Reloads so the new run appears; the id check in refreshDetail drops the result
                // if the detail was closed.
                refreshDetail(id)
            }
            .onFailure { e -> _state.update { it.copy(isRunning = false, error = e.userMessage) } }
    }

    suspend fun delete() {
        val id = _state.value.detail?.routine?.id ?: return
        runCatching { api.send("DELETE", "$base$id/") }
            .onSuccess {
                // Removes the routine locally instead of reloading the list.
                _state.update { s -> s.copy(detail = null, routines = s.routines.filterNot { it.id == id }, notice = "Routine deleted") }
            }
            .onFailure { e -> _state.update { it.copy(error = e.userMessage) } }
    }

    /** Opens the editor empty, for a new routine. */
    suspend fun newRoutine() {
        // A null editingId makes save() POST a new routine instead of PATCHing.
        _state.update { it.copy(draft = RoutineDraft(), editingId = null) }
        loadChoices()
    }

    /** Opens the editor on [routine]'s settings. */
    suspend fun edit(routine: Routine) {
        // Choices load first because the agent lookup below reads agents. If that load fails, the
        // old list is kept and agentUserId may be null.
        loadChoices()
        // CUSTOM is skipped because its empty cron would match. Example: "0 9 * * 1-5" maps to
        // WEEKDAYS; a blank cron falls back to DAILY, and any other cron becomes CUSTOM.
        val preset = SchedulePreset.entries.firstOrNull { it != SchedulePreset.CUSTOM && it.cron == routine.scheduleCron }
        val draft = RoutineDraft(
            name = routine.name,
            prompt = routine.prompt,
            // The routine names its agent by bot app; the form sends the agent's user id.
            agentUserId = _state.value.agents.firstOrNull { it.botAppId == routine.botApp }?.botUserId,
            trigger = routine.trigger,
            preset = preset ?: if (routine.scheduleCron.isNullOrBlank()) SchedulePreset.DAILY else SchedulePreset.CUSTOM,
            customCron = if (preset == null) routine.scheduleCron.orEmpty() else "",
            outputChannelId = routine.outputChannel,
            listenChannelId = routine.listenChannel,
            listenKeyword = routine.listenKeyword.orEmpty(),
        )
        _state.update { it.copy(draft = draft, editingId = routine.id) }
    }

    private suspend fun loadChoices() {
        // Agents without a bot user id are dropped, since the form sends that id.
        runCatching { api.request("GET", "/workspaces/$workspaceId/bots/workspace-bots/", StudioBotsResponse.serializer()) }
            .onSuccess { r -> _state.update { it.copy(agents = r.workspaceBots.filter { b -> b.botUserId != null }) } }
            .onFailure { e -> _state.update { it.copy(error = e.userMessage) } }
        // Runs after the agents load. A null isArchived counts as active, and either failure sets
        // error on its own.
        runCatching { api.request("GET", "/workspaces/$workspaceId/channels", ChannelsResponse.serializer()) }
            .onSuccess { r -> _state.update { it.copy(channels = r.channels.filterNot { c -> c.isArchived == true }) } }
            .onFailure { e -> _state.update { it.copy(error = e.userMessage) } }
    }

    /**
     * Does nothing while the editor is closed, so a late field change cannot recreate a draft.
     */
    fun updateDraft(change: (RoutineDraft) -> RoutineDraft) =
        _state.update { s -> s.draft?.let { s.copy(draft = change(it)) } ?: s }

    fun closeEditor() = _state.update { it.copy(draft = null, editingId = null) }

    /** Creates or updates the routine; true when saved. */
    suspend fun save(): Boolean {
        val s = _state.value
        // An invalid draft returns false with no request and no error message.
        val draft = s.draft?.takeIf { it.isValid() } ?: return false
        _state.update { it.copy(isSaving = true) }
        // Read from the snapshot taken before the request: null creates the routine (POST),
        // otherwise it is PATCHed.
        val id = s.editingId
        // On success the editor closes, the list reloads, and an open detail for the same routine
        // refreshes, all before true is returned.
        return runCatching {
            if (id == null) api.request("POST", base, Routine.serializer(), draft.toJson())
            else api.request("PATCH", "$base$id/", Routine.serializer(), draft.toJson())
        }.fold(
            onSuccess = { saved ->
                _state.update { it.copy(isSaving = false, draft = null, editingId = null) }
                load()
                if (_state.value.detail?.routine?.id == saved.id) refreshDetail(saved.id)
                true
            },
            onFailure = { e -> _state.update { it.copy(isSaving = false, error = e.userMessage) }; false },
        )
    }

    fun clearError() = _state.update { it.copy(error = null) }
    fun clearNotice() = _state.update { it.copy(notice = null) }

    companion object {
        fun factory(api: ApiClient, workspaceId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer { RoutinesViewModel(api, workspaceId) }
        }
    }
}
