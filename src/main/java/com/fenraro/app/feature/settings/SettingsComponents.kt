package com.fenraro.app.feature.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Top bar of a settings page: a back button and the page title. */
@Composable
fun BackTopBar(title: String, onBack: () -> Unit) {
    // onBack runs as given; this bar holds no navigation state of its own.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { TextButton(onClick = onBack) { Text("‹ Back") } },
    )
}

/** Small label above a group of settings rows. */
@Composable
fun SectionLabel(text: String) {
    // Text is uppercased on display, so callers pass normal case such as "Mode". The 16 dp above
    // and 6 dp below tie the label to the rows beneath it.
    Text(
        text = text.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
    )
}
