/*
 * Draws one editable route in a lazy list: a single-line text field with a URI keyboard, showing
 * the route at the given index, beside a Remove button. Both the edits and the removal go to the
 * view model by that same index, so the index must match the route's position in items.
 */
package com.fenraro.app.feature.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

class RouteRow(
    private val items: List<String>,
    private val vm: AppsViewModel
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // Indexing throws if the index falls outside items, so callers must pass an index below
        // the list size.
        val route = items[index]

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = route,
                onValueChange = { vm.setRoute(index, it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Route") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri
                ),
                singleLine = true
            )

            TextButton(
                onClick = { vm.removeRoute(index) },
                content = { Text("Remove") }
            )
        }
    }
}
