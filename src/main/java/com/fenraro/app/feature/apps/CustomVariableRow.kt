/*
 * Renders one lazy-list row for a stored custom variable. The row shows the key next to a masked
 * value, and a Remove button whose handler is ClearSecret, built from the view model, service and
 * key.
 */
package com.fenraro.app.feature.apps

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

class CustomVariableRow(private val items: List<Pair<String, String>>, private val vm: AppsViewModel) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each pair is read as (service, key), so the first element names the service.
        val (service, key) = items[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The stored value is never shown, only masked
            Text(
                text     =  "$key = ••••••",
                modifier =  Modifier.weight(1f),
                fontFamily = FontFamily.Companion.Monospace
            )
            // The handler is remembered on vm, service and key, so recomposition keeps the same
            // ClearSecret until one of these changes.
            TextButton(
                onClick = remember(vm, service, key) {
                    ClearSecret(vm, service, key)
                }, content = { Text("Remove") }
            )
        }
    }
}
