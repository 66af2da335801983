/*
 * Lays out a single quick action in phases driven by QuickActionViewModel state: a spinner while
 * loading, then a picker with an optional text field, then the result. Each user edit goes to the
 * model, and the new state flows back through model.state. For SET_STATUS the picker lists the
 * StatusOption entries; every other kind lists the model's targets in a lazy list. The bottom row
 * always offers Cancel and switches from the Run button to an Open button once there is something
 * to open. SignedOut and ChoiceRow are the pieces used around and inside this screen.
 */
package com.fenraro.app.feature.intents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenraro.app.feature.intents.QuickActionActivityComposables as Singletons

/**
 * The one quick action the activity was started for: pick a target (or a status), type the
 * text, run it, then see the result.
 */
@Composable
fun QuickActionScreen(
    model: QuickActionViewModel,
    onClose: () -> Unit,
    onOpenApp: (channelId: String) -> Unit,
) {
    // The State object itself is kept as well as its value, because each target row is given it
    // and can read the latest selection.
    val state = model.state.collectAsState()
    val s = state.value
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(s.kind.title, style = MaterialTheme.typography.titleLarge)
        s.workspaceName?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // While loading, only the spinner replaces the picker; the error text and the button row
        // below are still drawn.
        if (s.loading) {
            Singletons.loadingSpinner()
        } else if (s.result == null) {
            // Status changes pick from the fixed StatusOption entries, not from loaded targets. A
            // row is selected when it equals s.status.
            if (s.kind == QuickActionKind.SET_STATUS) {
                StatusOption.entries.forEach { option ->
                    ChoiceRow(option.label, null, s.status == option) { model.setStatus(option) }
                }
            } else {
                val targets = s.targets
                // Inside the Column, weight with fill = false lets a long list take only the
                // remaining height without stretching a short one, so the text field and buttons
                // stay on screen.
                LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
                    // Items are keyed by target id, so ids must be unique in targets. Each row is
                    // built by TargetPickerRow from the list, the model and the live state.
                    items(
                        count = targets.size,
                        key = TargetKeyAt({ it.id }, targets),
                        contentType = TargetContentTypeAt(
                            NoTargetContentType,
                            targets,
                        ),
                    ) { index ->
                        TargetPickerRow(targets, model, state)(this, index)
                    }
                }
            }
            // The text field appears only for kinds that take text. Its label reads Status note
            // for SET_STATUS and Message otherwise.
            if (s.kind.takesText) {
                OutlinedTextField(
                    value = s.text,
                    onValueChange = model::setText,
                    label = { Text(if (s.kind == QuickActionKind.SET_STATUS) "Status note" else "Message") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            s.confirmation?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // Errors sit outside the loading/result branches, so they show in every phase.
        s.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        s.result?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onClose, content = Singletons.cancelLabel)
            val openId = s.resultTargetId
            // Once there is a result or a target to open, Run is gone. Open appears only when
            // resultTargetId is set, so a result without an id leaves just Cancel.
            if (s.result != null || openId != null) {
                if (openId != null) Button(onClick = { onOpenApp(openId) }, content = Singletons.openInNzeroLabel)
            } else {
                // Disabled until canRun allows it. While running, an 18 dp spinner takes the place
                // of the verb.
                Button(onClick = { model.runAction() }, enabled = s.canRun) {
                    if (s.running) Row(Modifier.size(18.dp)) { Singletons.runningSpinner() } else Text(s.kind.verb)
                }
            }
        }
    }
}

/** Shown instead of the action when nobody is signed in: open the app to sign in, or cancel. */
@Composable
fun SignedOut(kind: QuickActionKind, onOpenApp: () -> Unit, onCancel: () -> Unit) {
    // Uses the same padding and spacing as QuickActionScreen, so the title stays in place when the
    // user switches between the two.
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(kind.title, style = MaterialTheme.typography.titleLarge)
        Text("You're signed out. Open nzero and sign in to use this action.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel, content = Singletons.cancelLabel)
            Button(onClick = onOpenApp, content = Singletons.openNzeroLabel)
        }
    }
}

/** A selectable row of the picker: radio, title and optional subtitle. */
@Composable
fun ChoiceRow(title: String, subtitle: String?, selected: Boolean, onClick: () -> Unit) {
    // The whole row and its radio button share one onClick, so tapping anywhere on the row selects
    // it.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Column {
            Text(title)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
