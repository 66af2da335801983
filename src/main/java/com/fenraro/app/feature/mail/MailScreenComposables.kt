/*
 * Holds fixed text labels for the mail screen's buttons, menu items, text fields and discard
 * dialog as composable lambdas stored in vals, so each call site reuses the same instance. Lambdas
 * typed with a RowScope receiver fit button content slots, whose content runs inside a Row. Plain
 * () -> Unit lambdas fit slots such as field labels, placeholders, menu item text and dialog title
 * and text.
 */
package com.fenraro.app.feature.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button content of the remote-images banner. */
internal val bannerText: @Composable RowScope.() -> Unit =
    { Text("Remote images blocked · Show images") }

/**
 * Composable lambdas with fixed labels for the mail screen, created once and shared.
 */
internal object MailScreenComposables {
    val foldersButtonLabel: @Composable RowScope.() -> Unit = { Text("Folders") }
    val composeIconLabel: @Composable () -> Unit = { Text("✎") }
    val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("Retry") }
    val searchPlaceholder: @Composable () -> Unit = { Text("Search mail") }
    /**
     * The menu-item and button versions of Reply, Reply All and Forward show the same text but
     * have different receiver types, so one can't be passed where the other is expected.
     */
    val replyMenuItemLabel: @Composable () -> Unit = { Text("Reply") }
    val replyAllMenuItemLabel: @Composable () -> Unit = { Text("Reply All") }
    val forwardMenuItemLabel: @Composable () -> Unit = { Text("Forward") }
    val archiveMenuItemLabel: @Composable () -> Unit = { Text("Archive") }
    /**
     * The error colour is read from MaterialTheme when the lambda composes, so it follows the
     * theme around each call site, not any theme at object creation.
     */
    val deleteMenuItemLabel: @Composable () -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
    val moreButtonLabel: @Composable RowScope.() -> Unit = { Text("⋯") }
    val replyButtonLabel: @Composable RowScope.() -> Unit = { Text("Reply") }
    val replyAllButtonLabel: @Composable RowScope.() -> Unit = { Text("Reply All") }
    val forwardButtonLabel: @Composable RowScope.() -> Unit = { Text("Forward") }
    val viewAttachmentLabel: @Composable RowScope.() -> Unit = { Text("View") }
    val saveAttachmentLabel: @Composable RowScope.() -> Unit = { Text("Save") }
    val doneButtonLabel: @Composable RowScope.() -> Unit = { Text("Done") }
    val attachButtonLabel: @Composable RowScope.() -> Unit = { Text("Attach") }
    /**
     * To, Cc, Bcc and Subject are plain lambdas, unlike the RowScope toggle and buttons around
     * them.
     */
    val toFieldLabel: @Composable () -> Unit = { Text("To") }
    val ccFieldLabel: @Composable () -> Unit = { Text("Cc") }
    val bccFieldLabel: @Composable () -> Unit = { Text("Bcc") }
    val ccBccToggleLabel: @Composable RowScope.() -> Unit = { Text("Cc/Bcc") }
    val subjectFieldLabel: @Composable () -> Unit = { Text("Subject") }
    val removeAttachmentLabel: @Composable RowScope.() -> Unit = { Text("Remove") }
    val discardDialogTitle: @Composable () -> Unit = { Text("Discard Draft?") }
    val discardDialogText: @Composable () -> Unit = { Text("Your message will be lost.") }
    /**
     * Like Delete, Discard takes its colour from the theme at composition time.
     */
    val discardConfirmLabel: @Composable RowScope.() -> Unit = { Text("Discard", color = MaterialTheme.colorScheme.error) }
    val keepEditingLabel: @Composable RowScope.() -> Unit = { Text("Keep Editing") }
}
