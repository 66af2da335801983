package com.fenraro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The frame of an area screen: a top bar with back arrow, title and actions, and a snackbar host. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AreaScaffold(
    title: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    actions: @Composable RowScope.() -> Unit = AreaUiComposables.noActions,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = AreaUiComposables.backArrow) },
                actions = actions,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        content = content,
    )
}

/** A centred title and subtitle for empty or failed states. */
@Composable
fun CenteredMessage(title: String, subtitle: String) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/** A small section heading. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** Shows [message] once in the snackbar, then calls [onDismiss]. */
@Composable
fun SnackbarMessage(hostState: SnackbarHostState, message: String?, onDismiss: () -> Unit) {
    // Shown on a scope that outlives the effect, so clearing the message does not cancel it.
    val scope = rememberCoroutineScope()
    // Keyed on message, so the effect restarts whenever the text changes, including the change
    // back to null after onDismiss.
    LaunchedEffect(message) {
        if (message != null) {
            scope.launch(block = ShowSnackbarMessage(hostState, message))
            // Cleared right after launching rather than after the snackbar closes, so the next
            // message can arrive while this one still shows.
            onDismiss()
        }
    }
}

/** Error and notice of a view model, each shown once. */
@Composable
fun MessageEffects(
    hostState: SnackbarHostState,
    error: String?,
    notice: String?,
    clearError: () -> Unit,
    clearNotice: () -> Unit,
) {
    // Both share one host, so an error and a notice at the same time are shown one after the
    // other, not together.
    SnackbarMessage(hostState, error, clearError)
    SnackbarMessage(hostState, notice, clearNotice)
}

/** The dialog for a pending [Confirmation]; [onDismiss] clears it. */
@Composable
fun ConfirmationDialog(confirmation: Confirmation?, onDismiss: () -> Unit) {
    // Nothing is drawn while no confirmation is pending.
    val c = confirmation ?: return
    // The confirm button calls onDismiss before onConfirm, so an action that posts a new
    // Confirmation is not cleared by the dismissal.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(c.title) },
        text = { Text(c.text) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); c.onConfirm() }) {
                // Destructive actions colour the confirm label with the error colour.
                Text(c.confirmLabel, color = if (c.destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = AreaUiComposables.cancelLabel) },
    )
}
