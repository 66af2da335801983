package com.fenraro.app.feature.routines

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.ui.AreaScaffold
import com.fenraro.app.ui.MessageEffects
import com.fenraro.app.ui.SectionLabel

/** The routines area: the list, a routine's page with its recent runs, and the editor. */
@Composable
fun RoutinesScreen(viewModel: RoutinesViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(viewModel) { viewModel.load() }
    MessageEffects(snackbar, state.error, state.notice, viewModel::clearError, viewModel::clearNotice)
    val draft = state.draft
    val detail = state.detail
    when {
        draft != null -> {
            BackHandler(onBack = viewModel::closeEditor)
            RoutineEditor(state, draft, viewModel, snackbar)
        }
        detail != null -> {
            BackHandler(onBack = viewModel::closeDetail)
            RoutinePage(state, detail, viewModel, snackbar)
        }
        else -> RoutineList(state, viewModel, snackbar, onBack)
    }
}

@Composable
private fun RoutineList(state: RoutinesState, viewModel: RoutinesViewModel, snackbar: SnackbarHostState, onBack: () -> Unit) {
    AreaScaffold(
        title = "Routines",
        onBack = onBack,
        snackbarHostState = snackbar,
        actions = { TextButton(onClick = { viewModel.launch { newRoutine() } }, content = RoutinesScreenComposables.newLambda) },
    ) { padding ->
        when {
            !state.hasLoaded -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { CircularProgressIndicator() }
            state.routines.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(padding).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("No routines yet", style = MaterialTheme.typography.titleMedium)
                Button(onClick = { viewModel.launch { newRoutine() } }, content = RoutinesScreenComposables.newRoutineLambda)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
                items(state.routines, key = { it.id }) { routine ->
                    RoutineRow(routine) { viewModel.launch { open(routine) } }
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun RoutineRow(routine: Routine, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp)) {
        Text(routine.name, style = MaterialTheme.typography.titleMedium)
        val trigger = if (routine.trigger == RoutineTrigger.SCHEDULE) routine.scheduleLabel ?: routine.trigger.label else routine.trigger.label
        Text(
            listOfNotNull(routine.botAppName, trigger, if (routine.isActive) null else "Paused").joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        routine.lastRunAt?.let { Text("Last run $it · ${routine.lastRunStatus.orEmpty()}", style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun RoutinePage(state: RoutinesState, detail: RoutineDetail, viewModel: RoutinesViewModel, snackbar: SnackbarHostState) {
    val routine = detail.routine
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    AreaScaffold(
        title = routine.name,
        onBack = viewModel::closeDetail,
        snackbarHostState = snackbar,
        actions = {
            TextButton(onClick = { viewModel.launch { runNow() } }, enabled = !state.isRunning) { Text("Run now") }
            TextButton(onClick = { viewModel.launch { edit(routine) } }) { Text("Edit") }
            TextButton(onClick = { confirmDelete = true }, content = RoutinesScreenComposables.deleteActionLambda)
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            item(content = RoutinesScreenComposables.configurationLabel)
            item {
                Field("Agent", routine.botAppName ?: "—")
                Field("Trigger", routine.trigger.label)
                when (routine.trigger) {
                    RoutineTrigger.SCHEDULE -> Field("Schedule", routine.scheduleLabel ?: "—")
                    RoutineTrigger.CHANNEL_EVENT -> {
                        Field("Channel", "#" + (routine.listenChannelName ?: routine.listenChannel.orEmpty()))
                        routine.listenKeyword?.let { Field("Keyword", it) }
                    }
                    RoutineTrigger.API -> Field("Webhook token", routine.apiToken ?: "—")
                }
                Field("Output channel", routine.outputChannelName?.let { "#$it" } ?: "—")
            }
            item(content = RoutinesScreenComposables.instructionsLabel)
            item { Text(routine.prompt, Modifier.padding(vertical = 4.dp)) }
            item(content = RoutinesScreenComposables.recentRunsLabel)
            val runs = detail.runs
            when {
                state.isLoadingRuns && runs == null -> item(content = RoutinesScreenComposables.runsLoadingLambda)
                runs.isNullOrEmpty() -> item(content = RoutinesScreenComposables.noRunsLambda)
                else -> items(runs, key = { it.id }) { run -> RunRow(run) }
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = RoutinesScreenComposables.deleteTitleLambda,
            text = { Text("Delete \"${routine.name}\"? Its runs are deleted too.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.launch { delete() } }, content = RoutinesScreenComposables.deleteConfirmLambda)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = RoutinesScreenComposables.cancelLambda) },
        )
    }
}

@Composable
private fun Field(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, Modifier.weight(0.4f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, Modifier.weight(0.6f))
    }
}

@Composable
private fun RunRow(run: RoutineRun) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(
            "${run.status} · ${run.triggerSource}",
            color = if (run.status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        Text(run.startedAt ?: run.created.orEmpty(), style = MaterialTheme.typography.bodySmall)
        (run.error ?: run.resultSummary)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun RoutineEditor(state: RoutinesState, draft: RoutineDraft, viewModel: RoutinesViewModel, snackbar: SnackbarHostState) {
    AreaScaffold(
        title = if (state.editingId == null) "New routine" else "Edit routine",
        onBack = viewModel::closeEditor,
        snackbarHostState = snackbar,
        actions = {
            TextButton(
                onClick = { viewModel.launch { save() } },
                enabled = draft.isValid() && !state.isSaving,
                content = RoutinesScreenComposables.doneLambda,
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(draft.name, { v -> viewModel.updateDraft { it.copy(name = v) } }, Modifier.fillMaxWidth(), label = RoutinesScreenComposables.nameLabel, singleLine = true)
            OutlinedTextField(draft.prompt, { v -> viewModel.updateDraft { it.copy(prompt = v) } }, Modifier.fillMaxWidth(), label = RoutinesScreenComposables.instructionsFieldLabel, minLines = 3)
            SectionLabel("Agent")
            state.agents.forEach { agent ->
                Choice(agent.botName ?: "Agent", draft.agentUserId == agent.botUserId) { viewModel.updateDraft { it.copy(agentUserId = agent.botUserId) } }
            }
            SectionLabel("Trigger")
            RoutineTrigger.entries.forEach { t ->
                Choice(t.label, draft.trigger == t) { viewModel.updateDraft { it.copy(trigger = t) } }
            }
            when (draft.trigger) {
                RoutineTrigger.SCHEDULE -> {
                    SectionLabel("Schedule")
                    SchedulePreset.entries.forEach { p ->
                        Choice(p.label, draft.preset == p) { viewModel.updateDraft { it.copy(preset = p) } }
                    }
                    if (draft.preset == SchedulePreset.CUSTOM) {
                        OutlinedTextField(draft.customCron, { v -> viewModel.updateDraft { it.copy(customCron = v) } }, Modifier.fillMaxWidth(), label = RoutinesScreenComposables.cronLabel, singleLine = true)
                    }
                }
                RoutineTrigger.CHANNEL_EVENT -> {
                    SectionLabel("Listen in")
                    state.channels.forEach { c ->
                        Choice("#${c.name}", draft.listenChannelId == c.id) { viewModel.updateDraft { it.copy(listenChannelId = c.id) } }
                    }
                    OutlinedTextField(draft.listenKeyword, { v -> viewModel.updateDraft { it.copy(listenKeyword = v) } }, Modifier.fillMaxWidth(), label = RoutinesScreenComposables.keywordLabel, singleLine = true)
                }
                RoutineTrigger.API -> Unit
            }
            SectionLabel("Post results to")
            Choice("Nowhere", draft.outputChannelId == null) { viewModel.updateDraft { it.copy(outputChannelId = null) } }
            state.channels.forEach { c ->
                Choice("#${c.name}", draft.outputChannelId == c.id) { viewModel.updateDraft { it.copy(outputChannelId = c.id) } }
            }
        }
    }
}

/** One option of a single-choice list. */
@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}
