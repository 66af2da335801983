/*
 * Renders the user's profile and moves between it and three sub-pages by keeping a saved enum
 * value, with no navigation graph. ProfileScreen holds the current page. ProfileMain reads
 * ProfileViewModel's state flow and sends status choices, profile saves and sign-out back to it.
 * Each sub-page gets its own view model built from the passed ApiClient, and returns through a
 * callback that sets the page back to MAIN. Name and custom-status edits stay in local saveable
 * state until Save hands both to the view model.
 */
package com.fenraro.app.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.feature.settings.AppearanceScreen
import com.fenraro.app.feature.settings.BackTopBar
import com.fenraro.app.feature.settings.PasskeysScreen
import com.fenraro.app.feature.settings.PasskeysViewModel
import com.fenraro.app.feature.settings.SectionLabel
import com.fenraro.app.feature.settings.ThemeManager

/** The profile page and its sub-pages ([ProfilePage]): status, name, appearance, passkeys, devices, sign out. */
@Composable
fun ProfileScreen(vm: ProfileViewModel, themeManager: ThemeManager, api: ApiClient, currentDeviceId: () -> String?, onBack: () -> Unit) {
    // Kept with rememberSaveable, so the open sub-page survives a configuration change or process
    // recreation and is not reset to MAIN.
    var page by rememberSaveable { mutableStateOf(ProfilePage.MAIN) }
    // Sub-pages go back to MAIN through this, never through onBack, so leaving a sub-page never
    // leaves the profile area.
    val toMain = { page = ProfilePage.MAIN }
    when (page) {
        // Only MAIN receives onBack; rows inside it change the page by handing a ProfilePage to
        // onOpen.
        ProfilePage.MAIN -> ProfileMain(vm, onBack, onOpen = { page = it })
        ProfilePage.APPEARANCE -> AppearanceScreen(themeManager, toMain)
        // viewModel is given no key here, so the owner keeps one instance per view-model class,
        // and the factory is used only when that instance is first created.
        ProfilePage.PASSKEYS -> PasskeysScreen(viewModel(factory = PasskeysViewModel.factory(api)), toMain)
        // currentDeviceId is handed on as a lambda, so the device id is looked up only when the
        // devices page asks for it.
        ProfilePage.DEVICES -> DevicesScreen(viewModel(factory = DevicesViewModel.factory(api, currentDeviceId)), toMain)
    }
}

/**
 * Draws the header, status choice, profile fields, settings rows and sign-out in one vertically
 * scrolling column, so rows near the bottom need scrolling on small screens.
 */
@Composable
private fun ProfileMain(vm: ProfileViewModel, onBack: () -> Unit, onOpen: (ProfilePage) -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // changes made in that time appear on return.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed by user id: a different user id rebuilds the field from that user's display name
    // (empty when null). The same user's later state changes, such as a completed save, leave the
    // typed text alone.
    var name by rememberSaveable(state.user.id) { mutableStateOf(state.user.displayName.orEmpty()) }
    // Same keying as the name field, starting from the custom status or an empty string.
    var custom by rememberSaveable(state.user.id) { mutableStateOf(state.user.customStatus.orEmpty()) }
    Scaffold(topBar = { BackTopBar("Profile", onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The title falls back from display name to email to an empty string, so a user with
            // neither still gets a title line.
            Text(state.user.displayName ?: state.user.email.orEmpty(), style = MaterialTheme.typography.titleLarge)
            // The email line is left out completely when there is no email, rather than shown
            // empty.
            state.user.email?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // A non-null error from the view model is shown inline above the status choices.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            SectionLabel("Status")
            // One row per UserStatus entry, in declaration order, each with the same two ways to
            // choose it.
            UserStatus.entries.forEach { status ->
                val shown = state.pendingStatus ?: state.status
                // The radio button and the whole row both call setStatus, so tapping the label
                // works as well as tapping the circle.
                ListItem(
                    headlineContent = { Text(status.label) },
                    leadingContent = { RadioButton(selected = shown == status, onClick = { vm.setStatus(status) }) },
                    modifier = Modifier.clickableRow { vm.setStatus(status) },
                )
            }
            SectionLabel("Profile")
            // The fields update only local state; nothing reaches the view model until Save.
            OutlinedTextField(name, { name = it }, label = { Text("Display name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(custom, { custom = it }, label = { Text("Custom status") }, modifier = Modifier.fillMaxWidth())
            // The completion lambda given to saveProfile is empty, so the screen learns the result
            // only through state. Save is disabled while a save runs or the name is blank; a blank
            // custom status is allowed.
            Button(onClick = { vm.saveProfile(name, custom) {} }, enabled = !state.isSaving && name.isNotBlank()) { Text("Save") }
            SectionLabel("Settings")
            // These rows only change the page; each sub-page gets what it needs in ProfileScreen.
            ListItem(headlineContent = { Text("Appearance") }, modifier = Modifier.clickableRow { onOpen(ProfilePage.APPEARANCE) })
            ListItem(headlineContent = { Text("Passkeys") }, modifier = Modifier.clickableRow { onOpen(ProfilePage.PASSKEYS) })
            ListItem(headlineContent = { Text("Devices & Encryption") }, modifier = Modifier.clickableRow { onOpen(ProfilePage.DEVICES) })
            // Sign-out is sent straight to the view model with no confirmation step.
            OutlinedButton(onClick = { vm.signOut() }, modifier = Modifier.padding(vertical = 16.dp)) {
                Text("Sign out", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * A thin wrapper over clickable, so every row in this file reacts to taps the same way.
 */
private fun Modifier.clickableRow(onClick: () -> Unit): Modifier = clickable(onClick = onClick)
