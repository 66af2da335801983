package com.fenraro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The frame of a feature area: a top bar with back arrow, title and [actions], and a snackbar host. */
@Composable
fun AreaScaffold(
    title: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsAreaUi.lambda1,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsAreaUi.lambda3) },
                actions = actions,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        content = content,
    )
}

/** Shows [message] in [hostState] once, then reports it shown through [onDismiss]. */
@Composable
fun SnackbarMessage(hostState: SnackbarHostState, message: String?, onDismiss: () -> Unit) {
    if (message == null) return
    LaunchedEffect(message) {
        AreaUiSnackbarMessageClosure1x1x1(hostState, message).invoke(this)
        onDismiss()
    }
}

/** An area's error and notice, each shown once in the snackbar. */
@Composable
fun MessageEffects(
    hostState: SnackbarHostState,
    error: String?,
    notice: String?,
    onErrorShown: () -> Unit,
    onNoticeShown: () -> Unit,
) {
    SnackbarMessage(hostState, error, onErrorShown)
    SnackbarMessage(hostState, notice, onNoticeShown)
}

/** A title and a hint in the middle of an empty area. */
@Composable
fun CenteredMessage(title: String, subtitle: String? = null) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        }
    }
}

/** A small heading above a group of rows. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary, modifier = modifier)
}
