package com.fenraro.app.feature.board

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

/**
 * Each property holds one fixed composable body, created once when this object is first used, so
 * every call site shares the same lambda instance instead of allocating a new one on each
 * recomposition.
 */
@Suppress("UnusedReceiverParameter")
internal object TaskDetailScreenComposables {
    val `lambda-1`: @Composable () -> Unit = { Text("Task Details") }

    /**
     * The three titleLarge arrow lambdas render the same glyph; each is its own instance, so
     * restyling one does not change the others.
     */
    val `lambda-2`: @Composable () -> Unit = { Text("\u2190", style = MaterialTheme.typography.titleLarge) }

    val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val `lambda-4`: @Composable RowScope.() -> Unit = { Text("Save") }

    val `lambda-5`: @Composable RowScope.() -> Unit = { Text("Edit") }

    val `lambda-6`: @Composable () -> Unit = { Text("\u22ef", style = MaterialTheme.typography.titleLarge) }

    val `lambda-7`: @Composable () -> Unit = { Text("Move to\u2026 \u203A") }

    val `lambda-8`: @Composable () -> Unit = { Text("Archive") }

    val `lambda-9`: @Composable () -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }

    val `lambda-10`: @Composable RowScope.() -> Unit = { Text("Unarchive") }

    val `lambda-11`: @Composable () -> Unit = { Text("Task title") }

    val `lambda-12`: @Composable RowScope.() -> Unit = { Text("Clear") }

    val `lambda-13`: @Composable RowScope.() -> Unit = { Text("None") }

    /**
     * A LazyItemScope lambda can only be passed where a lazy list item is expected.
     */
    val `lambda-14`: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

    val `lambda-15`: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }

    val `lambda-16`: @Composable LazyItemScope.() -> Unit = {
        Text("No comments yet", modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic)
    }

    val `lambda-17`: @Composable RowScope.() -> Unit = { Text("OK") }

    /**
     * Same text as lambda-3, but a separate instance; editing one label leaves the other
     * unchanged.
     */
    val `lambda-18`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val `lambda-19`: @Composable () -> Unit = { Text("Add a comment\u2026") }

    val `lambda-20`: @Composable RowScope.() -> Unit = { Text("Post") }

    val `lambda-21`: @Composable () -> Unit = { Text("\u2190", style = MaterialTheme.typography.titleLarge) }

    val `lambda-22`: @Composable LazyItemScope.() -> Unit = {
        Text("No messages in this run.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic)
    }

    val `lambda-23`: @Composable () -> Unit = { Text("\u2190", style = MaterialTheme.typography.titleLarge) }

    val `lambda-24`: @Composable RowScope.() -> Unit = { Text("Unarchive") }
}
