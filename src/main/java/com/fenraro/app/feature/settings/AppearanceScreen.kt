package com.fenraro.app.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Light, dark or system, and the palette for the active workspace. Every pick goes through
 * [ThemeManager], which stores it locally and syncs it to `/users/me/preferences`.
 */
@Composable
fun AppearanceScreen(themeManager: ThemeManager, onBack: () -> Unit) {
    // Collection pauses while the screen is below STARTED and resumes with the latest state.
    val state by themeManager.state.collectAsStateWithLifecycle()
    Scaffold(topBar = { BackTopBar("Appearance", onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // Mode rows need no key because they come from a fixed enum list.
            item { SectionLabel("Mode") }
            // The radio button and the whole row both call setMode, so a tap anywhere on the row
            // selects the mode.
            items(AppearanceMode.entries) { mode ->
                ListItem(
                    headlineContent = { Text(mode.label) },
                    leadingContent = { RadioButton(selected = state.mode == mode, onClick = { themeManager.setMode(mode) }) },
                    modifier = Modifier.clickable { themeManager.setMode(mode) },
                )
            }
            item { SectionLabel("Theme") }
            // Keyed by palette id so rows keep their identity when the list changes. Selection
            // also compares ids, not objects.
            items(state.availableThemes, key = { it.id }) { palette ->
                ListItem(
                    headlineContent = { Text(palette.name) },
                    supportingContent = { Text(palette.description) },
                    leadingContent = {
                        RadioButton(selected = state.palette.id == palette.id, onClick = { themeManager.setTheme(palette.id) })
                    },
                    modifier = Modifier.clickable { themeManager.setTheme(palette.id) },
                )
            }
            // Resetting is left entirely to ThemeManager; this screen only re-renders from the
            // state it emits.
            item { TextButton(onClick = themeManager::resetTheme) { Text("Use workspace default") } }
        }
    }
}
