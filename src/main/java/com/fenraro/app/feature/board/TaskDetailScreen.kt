/*
 * Shows one board task full-screen, switching between read-only fields and an editor, followed by
 * its agent runs and comments; a separate screen lists the board's archived tasks.
 * TaskDetailScreen keeps its UI state in remembered values and edits a TaskDraft copy, never the
 * task itself. Each action (save, move, archive, unarchive, delete, post comment) goes through
 * vm.launch, and where the call returns a result, local state changes only when it is true. Save
 * uses the baseline captured by the Edit button, so editing must start through Edit. Choosing an
 * agent run replaces the whole screen with its transcript until its back button clears the choice.
 */
package com.fenraro.app.feature.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenraro.app.ui.Confirmation
import com.fenraro.app.ui.ConfirmationDialog
import java.time.Instant
import java.time.ZoneOffset

/**
 * Cover swatches offered by the editor; each hex string is turned into a colour by boardColor,
 * with gray used when that returns null.
 */
private val COVER_COLORS = listOf("#ef4444", "#f59e0b", "#10b981", "#3b82f6", "#8b5cf6")

/** One task: its fields (viewed or edited), menu, agent runs and comments. */
@Composable
fun TaskDetailScreen(vm: BoardViewModel, state: BoardState, task: BoardTask, onBack: () -> Unit) {
    // Keyed by task.id, so opening another task leaves edit mode and rebuilds the draft instead of
    // carrying over the previous task's edits.
    var editing by remember(task.id) { mutableStateOf(false) }
    val draft = remember(task.id) { mutableStateOf(TaskDraft.from(task)) }
    // The task as it was when editing began; the save sends only what differs from it.
    var baseline by remember(task.id) { mutableStateOf<BoardTask?>(null) }
    // The menu, date-picker and delete flags are not keyed by task.id, so they survive a change of
    // task.
    var menuOpen by remember { mutableStateOf(false) }
    var moveOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var pickDate by remember { mutableStateOf(false) }
    var comment by remember(task.id) { mutableStateOf("") }
    // While this holds a run, the screen shows only that run's transcript; setting it back to null
    // restores the task view.
    val viewingRun = remember(task.id) { mutableStateOf<BoardTaskAgentRun?>(null) }

    // The early return skips everything below, including the date picker and delete dialog, for as
    // long as a transcript is shown.
    viewingRun.value?.let { run ->
        AgentRunTranscript(run, onBack = { viewingRun.value = null })
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = TaskDetailScreenComposables.taskDetailsTitle,
                navigationIcon = { IconButton(onClick = onBack, content = TaskDetailScreenComposables.taskBackIcon) },
                actions = {
                    if (editing) {
                        // Cancel only leaves edit mode and keeps the draft; the next Edit click
                        // replaces the draft from the task, so abandoned edits never reach a later
                        // save.
                        TextButton(onClick = { editing = false }, content = TaskDetailScreenComposables.cancelEditLabel)
                        // Editing ends only when the save reports success; on failure the editor
                        // stays open with the draft intact so the user can retry.
                        TextButton(
                            // An empty title is refused: the save stays disabled until there is one.
                            enabled = draft.value.title.isNotBlank(),
                            onClick = {
                                val save = SaveTaskEdits(task, baseline, draft)
                                vm.launch { if (save(it)) editing = false }
                            },
                            content = TaskDetailScreenComposables.saveLabel,
                        )
                    } else if (task.archivedAt == null) {
                        // Pressing Edit records the task as currently shown as the baseline and
                        // refills the draft from it before the editor appears.
                        TextButton(
                            onClick = { baseline = task; draft.value = TaskDraft.from(task); editing = true },
                            content = TaskDetailScreenComposables.editLabel,
                        )
                        // The Box anchors the dropdown to the overflow icon.
                        Box {
                            IconButton(onClick = { menuOpen = true }, content = TaskDetailScreenComposables.moreIcon)
                            // Dismissing also resets moveOpen, so the next opening shows the main
                            // items rather than the column list.
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false; moveOpen = false }) {
                                // The menu has two pages: "Move to" switches it in place to a list
                                // of target columns.
                                if (moveOpen) {
                                    // The task's own column is left out; if task.column is null or
                                    // matches no column, every column is offered, and a board with
                                    // a single column that holds the task offers nothing.
                                    state.columns.filter { it.id != task.column }.forEach { column ->
                                        DropdownMenuItem(text = { Text(column.title) }, onClick = {
                                            menuOpen = false; moveOpen = false
                                            vm.launch { MoveTaskFromDetail(task, column)(it) }
                                        })
                                    }
                                } else {
                                    DropdownMenuItem(text = TaskDetailScreenComposables.moveToLabel, onClick = { moveOpen = true })
                                    // The task view closes only after the archive call reports
                                    // success.
                                    DropdownMenuItem(text = TaskDetailScreenComposables.archiveLabel, onClick = {
                                        menuOpen = false
                                        vm.launch { if (ArchiveTaskFromDetail(task)(it)) it.closeTask() }
                                    })
                                    // Delete does not run here; it raises the confirmation dialog
                                    // drawn at the end of this function.
                                    DropdownMenuItem(text = TaskDetailScreenComposables.deleteLabel, onClick = { menuOpen = false; confirmDelete = true })
                                }
                            }
                        }
                    } else {
                        // An archived task offers only Unarchive: no Edit, no menu, and the
                        // comment bar below is hidden as well.
                        TextButton(
                            onClick = { vm.launch { UnarchiveTaskFromDetail(task)(it) } },
                            content = TaskDetailScreenComposables.unarchiveLabel,
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // weight(1f) lets the list take the remaining height so the comment bar stays pinned
            // below it.
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    if (editing) TaskEditor(state, draft, onPickDate = { pickDate = true }) else TaskFields(state, task)
                }
                item(content = TaskDetailScreenComposables.sectionDivider)
                if (state.agentRuns.isNotEmpty()) {
                    item { Text("Agent runs", fontWeight = FontWeight.SemiBold) }
                    val runs = state.agentRuns
                    // Keys come from run ids, so each id must be unique in the list; lazy lists
                    // reject duplicate keys.
                    val runKey = RunKeyAt({ (it as BoardTaskAgentRun).id }, runs)
                    // Rows are added by index; RunRowItem gets the whole list and the viewingRun
                    // holder to build the row for each index.
                    items(
                        count = runs.size,
                        key = { runKey(it) },
                        contentType = RunContentTypeAt(
                            RunNoContentType, runs,
                        ),
                    ) { RunRowItem(runs, viewingRun)(this, it) }
                    item(content = TaskDetailScreenComposables.sectionDivider)
                }
                item { Text("Comments", fontWeight = FontWeight.SemiBold) }
                val comments = state.comments
                // The spinner appears only while loading with nothing to show; if comments are
                // already present during a reload, they stay visible instead.
                when {
                    state.isLoadingComments && comments.isEmpty() -> item(content = TaskDetailScreenComposables.commentsSpinner)
                    comments.isEmpty() -> item(content = TaskDetailScreenComposables.noCommentsText)
                    else -> {
                        // Comment ids key the rows, with the same uniqueness rule as the run keys.
                        val commentKey = CommentKeyAt({ (it as BoardTaskComment).id }, comments)
                        items(
                            count = comments.size,
                            key = { commentKey(it) },
                            contentType = CommentContentTypeAt(
                                CommentNoContentType, comments,
                            ),
                        ) { CommentRowItem(comments)(this, it) }
                    }
                }
            }
            // The comment input exists only for tasks that are not archived.
            if (task.archivedAt == null) {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(comment, { comment = it }, placeholder = TaskDetailScreenComposables.addCommentPlaceholder, modifier = Modifier.weight(1f))
                    // The text is captured at click time, so the posted content is what was in the
                    // field then, and the field is cleared only if posting succeeds.
                    TextButton(
                        enabled = comment.isNotBlank(),
                        onClick = { val text = comment; vm.launch { if (it.addComment(task.id, text)) comment = "" } },
                        content = TaskDetailScreenComposables.postLabel,
                    )
                }
            }
        }
    }

    if (pickDate) {
        // Dates go through UTC midnight in both directions because the picker's selected millis
        // mark the start of the day in UTC; converting with the device zone instead could shift
        // the day by one in zones west of UTC.
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = draft.value.dueDate?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        picker.selectedDateMillis?.let { ms ->
                            draft.value = draft.value.copy(dueDate = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate())
                        }
                        pickDate = false
                    },
                    content = TaskDetailScreenComposables.okLabel,
                )
            },
            dismissButton = { TextButton(onClick = { pickDate = false }, content = TaskDetailScreenComposables.cancelDateLabel) },
        ) { DatePicker(picker) }
    }
    // Confirming launches the delete; the trailing lambda clears the flag when the dialog is
    // dismissed.
    if (confirmDelete) {
        ConfirmationDialog(
            Confirmation("Delete task?", "\u201c${task.title}\u201d will be deleted.", "Delete", destructive = true) { vm.launch { it.deleteTask(task.id) } },
        ) { confirmDelete = false }
    }
}

/**
 * Read-only view; a value that is absent or empty adds no line at all.
 */
@Composable
private fun TaskFields(state: BoardState, task: BoardTask) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(task.title, style = MaterialTheme.typography.titleLarge)
        // A column id that matches no known column simply drops that fact.
        val column = state.columns.firstOrNull { it.id == task.column }?.title
        // listOfNotNull drops missing facts, so a task in column "Doing" with priority NONE, a due
        // day and no archive time shows "Doing · Due " followed by that day.
        val facts = listOfNotNull(
            column,
            task.taskPriority.takeIf { it != TaskPriority.NONE }?.let { "${it.glyph} ${it.label}" },
            task.dueDay()?.let { "Due $it" },
            task.archivedAt?.let { "Archived" },
        )
        if (facts.isNotEmpty()) Text(facts.joinToString(" \u00b7 "), color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (task.labels.isNotEmpty()) Text(task.labels.joinToString(", ") { it.name })
        // Assignees without a display name are shown by their user id.
        if (task.assignees.isNotEmpty()) Text("Assigned to " + task.assignees.joinToString(", ") { it.displayName ?: it.userId })
        // A blank description is hidden, just as a null one is.
        task.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
    }
}

/**
 * Each control writes a fresh copy into draft.value; the draft is the only state this editor
 * changes.
 */
@Composable
private fun TaskEditor(state: BoardState, draft: androidx.compose.runtime.MutableState<TaskDraft>, onPickDate: () -> Unit) {
    // d is the draft as of this composition; each edit stores a new value, which recomposes and
    // refreshes d.
    val d = draft.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(d.title, { draft.value = d.copy(title = it) }, label = TaskDetailScreenComposables.taskTitleLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(d.description, { draft.value = d.copy(description = it) }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
        // Clearing the priority selection (null) is stored as NONE, so the draft's priority is
        // never null.
        PriorityChips(d.priority) { draft.value = draft.value.copy(priority = it ?: TaskPriority.NONE) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d.dueDate?.let { "Due $it" } ?: "No due date", Modifier.weight(1f))
            TextButton(onClick = onPickDate) { Text("Pick date") }
            // Clear appears only when a due date is set, and it sets the draft's date back to
            // null.
            if (d.dueDate != null) TextButton(onClick = { draft.value = draft.value.copy(dueDate = null) }, content = TaskDetailScreenComposables.clearDueDateLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The selected swatch is drawn at 28dp against 22dp for the others, which is the only
            // sign of the current choice.
            COVER_COLORS.forEach { hex ->
                Box(
                    Modifier.size(if (d.coverColor == hex) 28.dp else 22.dp).clip(CircleShape)
                        .background(boardColor(hex) ?: Color.Gray).clickable { draft.value = draft.value.copy(coverColor = hex) },
                )
            }
            // No cover stores an empty string, which matches no swatch, so none is enlarged.
            TextButton(onClick = { draft.value = draft.value.copy(coverColor = "") }, content = TaskDetailScreenComposables.noCoverLabel)
        }
        if (state.labels.isNotEmpty()) {
            Text("Labels", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                state.labels.forEach { label ->
                    val on = label.id in d.labelIds
                    // Toggling removes the id if the chip was on when composed and adds it
                    // otherwise, starting from d's label ids.
                    FilterChip(on, onClick = {
                        draft.value = draft.value.copy(labelIds = if (on) d.labelIds - label.id else d.labelIds + label.id)
                    }, label = { Text(label.name) })
                }
            }
        }
        // The assignee section is left out entirely when the board has no assignable users.
        val users = state.assignableUsers
        if (users.isNotEmpty()) {
            Text("Assignees", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each entry destructures into an id and an optional name; the chip shows the id
                // when the name is null.
                users.forEach { (userId, name) ->
                    val on = userId in d.assigneeIds
                    FilterChip(on, onClick = {
                        draft.value = draft.value.copy(assigneeIds = if (on) d.assigneeIds - userId else d.assigneeIds + userId)
                    }, label = { Text(name ?: userId) })
                }
            }
        }
    }
}

/** One comment: author, age and text. */
@Composable
fun CommentRow(comment: BoardTaskComment) {
    // A missing author shows as "Unknown", and the age comes from BoardDates.relative applied to
    // the created value.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(comment.userName ?: "Unknown", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            Text(BoardDates.relative(comment.created), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(comment.content)
    }
}

/** One agent run: worker name and subtitle; [onClick] opens its transcript. */
@Composable
fun AgentRunRow(run: BoardTaskAgentRun, onClick: () -> Unit) {
    // The whole row is the click target, so a tap anywhere opens the transcript.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(run.displayName, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The failure marker appears only when didFail is true; successful runs show nothing
            // here.
            if (run.didFail) Text("Failed", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
        Text(run.subtitle(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A run's transcript, message by message. */
@Composable
private fun AgentRunTranscript(run: BoardTaskAgentRun, onBack: () -> Unit) {
    val entries = run.transcript
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(run.displayName) },
                navigationIcon = { IconButton(onClick = onBack, content = TaskDetailScreenComposables.transcriptBackIcon) },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(run.subtitle(), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // For an empty transcript the placeholder is added, and the items call below then adds
            // no rows because the count is zero.
            if (entries.isEmpty()) item(content = TaskDetailScreenComposables.noRunMessagesText)
            // The row renderer is built once per composition and shared by every transcript item.
            val content = AgentRunItemContent(entries)
            items(
                count = entries.size,
                key = AgentRunKeyLambda({ it.id }, entries),
                contentType = AgentRunContentTypeLambda(AgentRunNullLambda, entries),
            ) { content(this, it) }
        }
    }
}

/** The board's archived tasks, each with Unarchive. */
@Composable
fun ArchivedTasksScreen(vm: BoardViewModel, state: BoardState, onBack: () -> Unit) {
    // Keyed by the active board id, so the archived list is fetched again whenever the board
    // changes.
    LaunchedEffect(state.activeBoard?.id) { vm.fetchArchivedTasks() }
    val tasks = state.archivedTasks
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Archived tasks (${state.archivedTotal})") },
                navigationIcon = { IconButton(onClick = onBack, content = TaskDetailScreenComposables.archivedBackIcon) },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // The empty message is shown when the list is empty; the items call then adds nothing.
            if (tasks.isEmpty()) item { Text("No archived tasks", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Rows are keyed by task id, so each id must be unique within the archived list.
            items(
                count = tasks.size,
                key = ArchivedTasksKeyLambda({ it.id }, tasks),
                contentType = ArchivedTasksContentTypeLambda(ArchivedTasksNullLambda, tasks),
            ) { index ->
                val task = tasks[index]
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(task.title, Modifier.weight(1f))
                    // Each row's Unarchive action is built from vm and that row's task.
                    TextButton(onClick = ArchivedTaskUnarchiveAction(vm, task), content = TaskDetailScreenComposables.unarchiveRowLabel)
                }
            }
        }
    }
}
