/*
 * Renders the device list screen. DevicesScreen collects the view model's state, asks it to load
 * once, and shows one of three layouts: a centered spinner, a centered error with a retry button,
 * or a list. The list holds the encryption banner, the current device and the other devices.
 * Revoking takes two steps. A row's button only stores that device in the local pendingRevoke
 * state, which opens a confirmation dialog, and only the dialog's confirm button calls vm.revoke.
 * DeviceRow draws each entry and swaps its revoke button for a small spinner while state.revoking
 * equals that device's id.
 */
package com.fenraro.app.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenraro.app.feature.settings.BackTopBar
import com.fenraro.app.ui.theme.NzeroColors

@Composable
fun DevicesScreen(vm: DevicesViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Holds the device waiting for confirmation, where null means no dialog. remember keeps it
    // across recompositions but not across a configuration change.
    val pendingRevoke = remember { mutableStateOf<UserDevice?>(null) }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(
        topBar = { BackTopBar("Devices & Encryption", onBack) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            when {
                // The full spinner shows only before the first load finishes. A later reload with
                // loaded set keeps the list on screen.
                state.isLoading && !state.loaded -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // The error takes over the screen only when there are no devices to show. If
                // devices exist, the same error appears as an inline row under the banner instead.
                // For example, an error with two devices still shows both rows.
                state.error != null && state.devices.isEmpty() -> Column(
                    Modifier.align(Alignment.Center).padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(text = state.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    Button(onClick = { vm.refresh() }) { Text("Retry") }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    item { EncryptionBanner() }
                    state.error?.let { err ->
                        item {
                            Text(
                                text = err,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(16.dp),
                            )
                        }
                    }
                    // The current device gets a no-op onRevoke and never shows busy. DeviceRow
                    // hides the revoke action for it anyway because isCurrent is true.
                    state.currentDevice?.let { current ->
                        item { Text("This device") }
                        item { DeviceRow(current, isCurrent = true, isBusy = false, onRevoke = {}) }
                    }
                    if (state.otherDevices.isNotEmpty()) {
                        item { Text("Other devices") }
                    }
                    // This checks all devices, not otherDevices, so a list holding only the
                    // current device shows no empty message.
                    if (state.devices.isEmpty()) {
                        item { Text("No devices") }
                    }
                    // Keying by id keeps each row's identity stable when the list changes order or
                    // loses an entry after a revoke.
                    items(state.otherDevices, key = { it.id }) { device ->
                        val isBusy = state.revoking == device.id
                        DeviceRow(
                            device = device,
                            isCurrent = false,
                            isBusy = isBusy,
                            onRevoke = { pendingRevoke.value = device },
                        )
                    }
                }
            }
        }
    }

    // Read into a local so the dialog lambdas capture this device. The confirm handler clears
    // pendingRevoke first and still passes the device it captured to revoke.
    val target = pendingRevoke.value
    if (target != null) {
        // Dismissing by tapping outside or pressing back does the same as Cancel: it clears the
        // pending device without calling the view model.
        AlertDialog(
            onDismissRequest = { pendingRevoke.value = null },
            title = { Text("Revoke device?") },
            text = {
                Text(
                    "Revoke \"${target.deviceName}\"? This device will no longer be able to " +
                        "decrypt new messages.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingRevoke.value = null
                    vm.revoke(target)
                }) { Text("Revoke") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke.value = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Draws a fixed, tinted info card about message encryption. The modifier order matters: the outer
 * 16dp padding is a margin, then clip, background and border paint the card, and the inner 12dp
 * padding insets the content inside the border.
 */
@Composable
internal fun EncryptionBanner() {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(NzeroColors.ok.copy(alpha = 0.08f))
            .border(1.dp, NzeroColors.ok.copy(alpha = 0.2f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔒", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                "End-to-End Encryption",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Direct messages are encrypted with ECDH P-256 + AES-256-GCM. Each device " +
                    "has its own key pair.",
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws one device entry: a glyph tile, name and type, and a trailing revoke action. The tile uses
 * primaryContainer for the current device and surfaceVariant for the others.
 */
@Composable
internal fun DeviceRow(
    device: UserDevice,
    isCurrent: Boolean,
    isBusy: Boolean,
    onRevoke: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (isCurrent) colors.primaryContainer else colors.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Text(deviceGlyph(device.deviceType))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, so the trailing revoke button or
        // spinner stays at the row's end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // ifBlank covers both empty and whitespace-only names.
                Text(
                    text = device.deviceName.ifBlank { "Unnamed device" },
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                if (isCurrent) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Current",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.primary,
                    )
                }
            }
            Row {
                // Only the first character is uppercased, so "mobile" becomes "Mobile". An empty
                // type stays empty.
                val type = device.deviceType.replaceFirstChar { it.uppercase() }
                Text(
                    type,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
                // Comparing with true treats a null isRevoked as not revoked.
                if (device.isRevoked == true) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Revoked",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.error,
                    )
                }
            }
        }
        // Because of the same null rule, a non-current device with a null isRevoked still gets the
        // revoke action.
        if (!isCurrent && device.isRevoked != true) {
            if (isBusy) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                TextButton(onClick = onRevoke) {
                    Text("Revoke", color = colors.error)
                }
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive, so "Mobile" or "phone" falls through to the bullet.
 */
private fun deviceGlyph(type: String): String = when (type) {
    "mobile" -> "📱"
    "web" -> "🌐"
    "desktop" -> "🖥"
    else -> "•"
}
