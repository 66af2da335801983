/*
 * Draws one log line of a lazy list as small monospace text, coloured by the level that logLevel
 * reports for it.
 */
package com.fenraro.app.feature.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

import com.fenraro.app.ui.theme.NzeroColors

class LogLineRow(private val items: List<String>) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The lazy list supplies the index, so it must lie within items.
        val line = items[index]
        Text(
            text = line,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            // Colour each log line by its detected level
            color = when (logLevel(line)) {
                LogLevel.ERROR -> NzeroColors.danger
                LogLevel.WARN -> NzeroColors.warn
                LogLevel.INFO -> NzeroColors.link
                LogLevel.DEBUG -> NzeroColors.faint
                // Plain lines take the theme's on-surface colour rather than a fixed palette
                // colour.
                LogLevel.PLAIN -> MaterialTheme.colorScheme.onSurface
            },
        )
    }
}
