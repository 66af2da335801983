/*
 * Holds the fixed labels, icons and placeholder rows of the task detail, run transcript and
 * archived views as composable lambdas in one object. Because each lambda is a val of an object,
 * the same instance is handed out every time it is read. The receiver types decide where each one
 * can go: RowScope lambdas fit button content slots, LazyItemScope lambdas fit lazy list items,
 * and plain lambdas fit title, icon, menu item and text field slots.
 */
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
 * The receivers exist only so the lambdas match slot types; no body uses RowScope or
 * LazyItemScope, so the unused-receiver warning is silenced for the whole object.
 */
@Suppress("UnusedReceiverParameter")
internal object TaskDetailScreenComposables {
    val taskDetailsTitle: @Composable () -> Unit = { Text("Task Details") }

    /**
     * A single text glyph in titleLarge stands in for an icon. transcriptBackIcon and
     * archivedBackIcon below render the same glyph, but each is a separate instance.
     */
    val taskBackIcon: @Composable () -> Unit = { Text("\u2190", style = MaterialTheme.typography.titleLarge) }

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons such as TextButton,
     * so this can be passed straight in.
     */
    val cancelEditLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val saveLabel: @Composable RowScope.() -> Unit = { Text("Save") }

    val editLabel: @Composable RowScope.() -> Unit = { Text("Edit") }

    val moreIcon: @Composable () -> Unit = { Text("\u22ef", style = MaterialTheme.typography.titleLarge) }

    val moveToLabel: @Composable () -> Unit = { Text("Move to\u2026 \u203A") }

    val archiveLabel: @Composable () -> Unit = { Text("Archive") }

    /**
     * The error colour marks this menu entry as destructive, unlike the plain archive entry.
     */
    val deleteLabel: @Composable () -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }

    val unarchiveLabel: @Composable RowScope.() -> Unit = { Text("Unarchive") }

    val taskTitleLabel: @Composable () -> Unit = { Text("Task title") }

    val clearDueDateLabel: @Composable RowScope.() -> Unit = { Text("Clear") }

    val noCoverLabel: @Composable RowScope.() -> Unit = { Text("None") }

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a LazyListScope
     * item.
     */
    val sectionDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

    /**
     * The Box fills the list width so the spinner is centred horizontally instead of sitting at
     * the start.
     */
    val commentsSpinner: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }

    /**
     * Italic text in onSurfaceVariant marks this as an empty state rather than a real comment.
     */
    val noCommentsText: @Composable LazyItemScope.() -> Unit = {
        Text("No comments yet", modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic)
    }

    val okLabel: @Composable RowScope.() -> Unit = { Text("OK") }

    /**
     * Same text as cancelEditLabel, but a separate instance; editing one label leaves the other
     * unchanged.
     */
    val cancelDateLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val addCommentPlaceholder: @Composable () -> Unit = { Text("Add a comment\u2026") }

    val postLabel: @Composable RowScope.() -> Unit = { Text("Post") }

    val transcriptBackIcon: @Composable () -> Unit = { Text("\u2190", style = MaterialTheme.typography.titleLarge) }

    /**
     * This has no fillMaxWidth or padding, unlike noCommentsText, so it takes only its text's
     * width.
     */
    val noRunMessagesText: @Composable LazyItemScope.() -> Unit = {
        Text("No messages in this run.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic)
    }

    val archivedBackIcon: @Composable () -> Unit = { Text("\u2190", style = MaterialTheme.typography.titleLarge) }

    val unarchiveRowLabel: @Composable RowScope.() -> Unit = { Text("Unarchive") }
}
