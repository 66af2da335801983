package com.fenraro.app.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.feature.settings.BackTopBar
import com.fenraro.app.feature.profile.ComposableSingletons.InviteScreenComposables as L

/**
 * Workspace invites: create a link (uses, expiry), list and revoke the active ones, and join a
 * workspace by pasting a link or code ([onScanQr] opens the scanner, which the caller provides).
 */
@Composable
fun InviteScreen(vm: WorkspaceInviteViewModel, onBack: () -> Unit, onScanQr: () -> Unit, onJoined: () -> Unit = {}) {
    val state by vm.state.collectAsStateWithLifecycle()
    var maxUses by rememberSaveable { mutableIntStateOf(10) }
    var days by rememberSaveable { mutableIntStateOf(7) }
    var link by rememberSaveable { mutableStateOf("") }
    var qrFor by remember { mutableStateOf<WorkspaceInvite?>(null) }
    val clipboard = LocalClipboardManager.current

    LaunchedEffect(Unit) { vm.refresh() }
    LaunchedEffect(state.joined) {
        if (state.joined) {
            vm.consumeJoined()
            onJoined()
        }
    }

    Scaffold(topBar = { BackTopBar("Invite people", onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
            state.message?.let { item { Text(it, modifier = Modifier.padding(16.dp)) } }
            item(content = L.createInviteHeader)
            item { Stepper("Max uses", if (maxUses == 0) "Unlimited" else "$maxUses", { maxUses = (maxUses - 1).coerceAtLeast(0) }, { maxUses = (maxUses + 1).coerceAtMost(100) }) }
            item { Stepper("Expires in (days)", "$days", { days = (days - 1).coerceAtLeast(1) }, { days = (days + 1).coerceAtMost(365) }) }
            item {
                Button(onClick = { vm.create(maxUses, days) }, enabled = !state.isLoading, modifier = Modifier.padding(horizontal = 16.dp)) {
                    Text("Create Invite")
                }
            }
            item(content = L.activeInvitesHeader)
            if (state.invites.isEmpty()) item(content = L.noInvitesText)
            items(state.invites, key = { it.code }) { invite ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(vm.inviteUrl(invite))
                    Text(
                        "Used ${invite.useCount}" + (if (invite.maxUses > 0) " of ${invite.maxUses}" else "") +
                            (invite.expiresAt?.let { " · expires ${it.substringBefore('T')}" } ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row {
                        TextButton(onClick = { clipboard.setText(AnnotatedString(vm.inviteUrl(invite))) }, content = L.copyLinkLabel)
                        TextButton(onClick = { qrFor = invite }, content = L.qrCodeLabel)
                        TextButton(onClick = { vm.revoke(invite.code) }, content = L.revokeLabel)
                    }
                }
            }
            item { Header("Join a Workspace") }
            item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = link,
                        onValueChange = { link = it },
                        label = L.inviteLinkLabel,
                        placeholder = L.inviteLinkPlaceholder,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { vm.preview(link, fromScanner = false) }, enabled = link.isNotBlank() && !state.isLoading, content = L.joinLabel)
                        OutlinedButton(onClick = onScanQr, content = L.scanQrLabel)
                    }
                }
            }
        }
    }

    state.pendingJoin?.let { join ->
        AlertDialog(
            onDismissRequest = vm::cancelJoin,
            title = { Text("Join ${join.workspaceName}?") },
            text = { Text(join.createdByName?.let { "Invited by $it." } ?: "You'll become a member of this workspace.") },
            confirmButton = { TextButton(onClick = { vm.confirmJoin() }, content = L.confirmJoinLabel) },
            dismissButton = { TextButton(onClick = vm::cancelJoin, content = L.cancelJoinLabel) },
        )
    }
    qrFor?.let { invite ->
        AlertDialog(
            onDismissRequest = { qrFor = null },
            title = L.scanToJoinTitle,
            text = { Text(vm.inviteUrl(invite)) },
            confirmButton = { TextButton(onClick = { qrFor = null }, content = L.doneLabel) },
        )
    }
}

@Composable
private fun Stepper(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        TextButton(onClick = onMinus, content = L.minusLabel)
        Text(value)
        TextButton(onClick = onPlus, content = L.plusLabel)
    }
}
