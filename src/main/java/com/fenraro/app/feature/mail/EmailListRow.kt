/*
 * Renders the email at a list position as a swipeable row, followed by an outline-coloured
 * divider.
 */
package com.fenraro.app.feature.mail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Row renderer plus a divider after each item. */
class EmailListRow(
    private val items: List<Any?>,
    private val vm: MailViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every entry must be an Email; a null or other type throws ClassCastException.
        val email = items[index] as Email
        SwipeableEmailRow(vm, email)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
