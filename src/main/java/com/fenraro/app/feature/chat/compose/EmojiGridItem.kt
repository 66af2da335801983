/*
 * Renders the emoji at a grid index by passing it and the selection callback to EmojiCell.
 */
package com.fenraro.app.feature.chat.compose

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class EmojiGridItem(
    private val items: List<String>,
    private val onSelect: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items.
        val emoji = items[index]
        EmojiCell(emoji, onSelect)
    }
}
