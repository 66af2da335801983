/*
 * Renders one editable secret field in a lazy list for a single service. A header row shows the
 * label, a "Set" badge and an optional Generate button wired to GenerateSecret. Below it, a
 * SecretField input reads its text from the shared SecretsState map for that service and sends
 * edits to SetSecretValue.
 */
package com.fenraro.app.feature.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenraro.app.ui.theme.NzeroColors

class SecretFieldRow(private val items: List<AppSecretField>, private val sec: SecretsState, private val service: String, private val vm: AppsViewModel) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val field = items[index]
        Column(modifier        = Modifier.Companion.padding(vertical = 6.dp),
        ) {
            Row(verticalAlignment = Alignment.Companion.CenterVertically) {
                // Falls back to the raw key when the field has no label.
                Text(
                    text       = field.label ?: field.key,
                    modifier   = Modifier.Companion.weight(1f),
                    fontWeight = FontWeight.Companion.Medium
                )
                // isSet and generate are compared with true, so null behaves like false.
                if (field.isSet == true) {
                    Text(
                        text  = "Set",
                        color = NzeroColors.ok,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                if (field.generate == true) {
                    TextButton(
                        onClick = remember(vm, service, field) {
                            GenerateSecret(vm, service, field)
                        }, content = { Text("Generate") }
                    )
                }
            }
            val secRawMap = sec.values[service]
            // If the service has no map or the key is absent, the input starts empty. For a field
            // that is already set, the placeholder says to leave it blank to keep the stored
            // value.
            SecretField(
                value         = secRawMap?.get(field.key) ?: "",
                placeholder   = if (field.isSet == true) "Leave blank to keep" else "Enter value...",
                onValueChange = remember(vm, service, field) {
                    // The handler is remembered per vm, service and field, so it is rebuilt only
                    // when one of these changes.
                    SetSecretValue(vm, service, field)
                }
            )
        }
    }
}
