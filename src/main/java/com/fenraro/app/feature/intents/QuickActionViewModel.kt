/*
 * Drives one quick-action screen. It loads the default workspace and the targets for the requested
 * action kind, preselects one, and after a delay marks the action as armed. All state lives in one
 * MutableStateFlow, exposed read-only. load and run each set their loading or running flag, then
 * write either results or an error message. Call start or load first; runAction runs only when the
 * current snapshot reports canRun.
 */
package com.fenraro.app.feature.intents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * backgroundScope and armDelayMs have defaults, so tests can pass their own scope and a shorter
 * delay.
 */
class QuickActionViewModel(
    private val actions: NzeroActions,
    private val request: QuickAction,
    private val currentUserId: () -> String?,
    private val backgroundScope: CoroutineScope? = null,
    private val armDelayMs: Long = ARM_DELAY_MS,
) : ViewModel() {
    /**
     * A null request text becomes an empty string, and a null status falls back to ONLINE.
     */
    private val _state = MutableStateFlow(
        QuickActionState(
            kind = request.kind,
            text = request.text.orEmpty(),
            status = request.status ?: StatusOption.ONLINE,
        ),
    )
    val state: StateFlow<QuickActionState> = _state.asStateFlow()

    /**
     * This is a getter, so backgroundScope, when non-null, is used in place of viewModelScope on
     * every launch.
     */
    private val scope get() = backgroundScope ?: viewModelScope

    fun start(): Job = scope.launch { load() }

    suspend fun load() {
        // Clearing errorMessage here means a retry does not show the previous failure while it
        // loads.
        _state.update { it.copy(loading = true, errorMessage = null) }
        try {
            val ws = actions.defaultWorkspace()
            val me = currentUserId()
            // Each kind maps its own list to ActionTarget. For example, a channel named general of
            // type private becomes "#general" with subtitle "Private".
            val targets: List<ActionTarget> = when (request.kind) {
                QuickActionKind.RUN_ROUTINE ->
                    actions.routines(ws.id).map { ActionTarget(it.id, it.name, it.botAppName) }

                // Channels of type "dm" are dropped here. Non-agent DMs are appended after the
                // channels with the subtitle "Direct message".
                QuickActionKind.SEND_MESSAGE -> {
                    val channels = actions.channels(ws.id)
                        .filter { it.type != "dm" }
                        .map { ActionTarget(it.id, "#${it.name}", if (it.type == "private") "Private" else null) }
                    val dms = actions.dms(ws.id)
                        .filter { !it.isAgent }
                        .map { ActionTarget(it.id, it.title(me), "Direct message") }
                    channels + dms
                }
                QuickActionKind.SEND_DM ->
                    actions.dms(ws.id).filter { !it.isAgent }.map { ActionTarget(it.id, it.title(me)) }

                QuickActionKind.ASK_AGENT ->
                    actions.agents(ws.id).map { ActionTarget(it.id, it.title(me)) }

                // Setting a status needs no target, so the list is empty and nothing gets
                // preselected.
                QuickActionKind.SET_STATUS -> emptyList()
            }
            // If the requested target text matches a title, that target is chosen. Otherwise a
            // lone target is chosen. With no match and zero or several targets, selectedId stays
            // null.
            val preselect = QuickAction.bestMatch(request.target, targets) { it.title }
                ?: targets.singleOrNull()
            _state.update {
                it.copy(
                    loading = false,
                    workspaceId = ws.id,
                    workspaceName = ws.name,
                    targets = targets,
                    selectedId = preselect?.id,
                )
            }
            // The action can only be run once the arm delay has passed.
            scope.launch {
                // This runs in its own coroutine, so load returns before the delay ends. Each call
                // to load starts another such timer.
                delay(armDelayMs)
                _state.update { current ->
                    current.copy(armed = true)
                }
            }
        } catch (e: ApiException) {
            // Only ApiException and ActionException are turned into an error message; any other
            // exception leaves load.
            _state.update {
                it.copy(
                    loading = false,
                    errorMessage = e.userMessage,
                )
            }
        } catch (e: ActionException) {
            _state.update {
                it.copy(
                    loading = false,
                    errorMessage = e.message,
                )
            }
        }
    }

    fun select(id: String) {
        // Once a result exists, the selection is frozen and later taps are ignored.
        _state.update { current ->
            if (current.result != null) current
            else current.copy(selectedId = id)
        }
    }

    /**
     * Text is cut to its first 4000 characters.
     */
    fun setText(text: String) = _state.update { it.copy(text = text.take(4000)) }
    fun setStatus(status: StatusOption) = _state.update { it.copy(status = status) }

    fun runAction(): Job = scope.launch { run() }

    suspend fun run() {
        // One snapshot is used for the whole run, so edits made while the request is in flight do
        // not change what is sent.
        val current = _state.value
        if (!current.canRun) return
        _state.update { it.copy(running = true, errorMessage = null) }
        try {
            var resultText: String
            var resultId: String? = null
            when (current.kind) {
                QuickActionKind.SEND_MESSAGE, QuickActionKind.SEND_DM -> {
                    // The !! relies on the snapshot having a selected target.
                    val target = current.selected!!
                    actions.sendMessage(target.id, current.text)
                    resultText = "Message sent to ${target.title}"
                    resultId = target.id
                }

                QuickActionKind.ASK_AGENT -> {
                    val target = current.selected!!
                    resultText = actions.askAgent(target.id, current.text)
                    resultId = target.id
                }

                QuickActionKind.RUN_ROUTINE -> {
                    val workspaceId = current.workspaceId!!
                    val target = current.selected!!
                    val runStatus = actions.fireRoutine(workspaceId, target.id)
                    // A runStatus of "queued" yields "Routine 'Nightly' started (status: queued)".
                    // A null runStatus adds no suffix.
                    val suffix = runStatus?.let { " (status: $it)" }.orEmpty()
                    resultText = "Routine '${target.title}' started$suffix"
                }

                QuickActionKind.SET_STATUS -> {
                    // Whitespace-only text is sent as a null note, not as an empty string.
                    val note = current.text.trim().ifEmpty { null }
                    actions.updateStatus(current.status.wire, note)
                    resultText = "Status set to ${current.status.label}"
                }
            }
            // resultTargetId is set only for message and agent kinds. Routine and status runs
            // store null.
            _state.update {
                it.copy(
                    running = false,
                    result = resultText,
                    resultTargetId = resultId,
                )
            }
        } catch (e: ApiException) {
            // On ApiException, resultTargetId keeps whatever value it already had.
            _state.update {
                it.copy(
                    running = false,
                    errorMessage = e.userMessage,
                )
            }
        } catch (e: ActionException) {
            // Ask Agent keeps the selected target id on failure.
            _state.update {
                it.copy(
                    running = false,
                    errorMessage = e.message,
                    resultTargetId = if (current.kind == QuickActionKind.ASK_AGENT) current.selectedId else null,
                )
            }
        }
    }

    companion object {
        /**
         * One second by default.
         */
        const val ARM_DELAY_MS = 1_000L
        fun factory(
            actions: NzeroActions,
            request: QuickAction,
            currentUserId: () -> String?,
        ): ViewModelProvider.Factory = QuickActionViewModelFactory(actions, request, currentUserId)
    }
}
