/*
 * Holds the studio screen's fixed UI pieces as composable lambda values rather than functions, so
 * callers pass the same lambda instance into slot parameters on every recomposition. The receiver
 * on each lambda's type decides which slot it fits: RowScope for button content, LazyItemScope for
 * lazy list items, ColumnScope for a column-scoped body such as a card, and no receiver for dialog
 * titles, dialog text or text field labels. None takes parameters or holds state. Colors and
 * typography are read from MaterialTheme only when a lambda runs, so they follow the theme
 * wherever it is shown.
 */
package com.fenraro.app.feature.studio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenraro.app.ui.CenteredMessage
import com.fenraro.app.ui.SectionLabel

// Stateless composable lambdas shared by the studio screen.
internal object StudioScreenComposables {

    /**
     * Card body made of a title line and a smaller description, padded 16 dp on every side; the
     * ColumnScope receiver lets it be passed as column-scoped content.
     */
    internal val newAppCard: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "\ud83c\udfd7\ufe0f  Build an app with AI",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "Describe your idea \u2014 the build agent codes and deploys it",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Keeps the indicator at its default size and adds 16 dp of padding around it, unlike
     * historySpinner, which fixes the indicator at 20 dp.
     */
    internal val loadingSpinner: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(Modifier.padding(16.dp))
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    /**
     * Shown as a single lazy list item; CenteredMessage gets a heading first and a follow-up hint
     * second.
     */
    internal val noAppsMessage: @Composable LazyItemScope.() -> Unit = {
        CenteredMessage("No apps yet", "Create your first app with the build agent")
    }

    /**
     * Same text as resetCancelLabel, rollBackCancelLabel and deleteCancelLabel, but each is its
     * own val, so rewording one leaves the other dialogs unchanged.
     */
    internal val newAppCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Has no receiver, so it fits slots that take a plain composable, such as a dialog title or a
     * text field label.
     */
    internal val newAppTitle: @Composable () -> Unit = {
        Text("New app")
    }

    internal val appNameLabel: @Composable () -> Unit = {
        Text("App name (optional)")
    }

    internal val promptLabel: @Composable () -> Unit = {
        Text("What should the agent build?")
    }

    internal val openLabel: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    internal val openBuildChatLabel: @Composable RowScope.() -> Unit = {
        Text("Open build chat")
    }

    internal val changeRequestPlaceholder: @Composable () -> Unit = {
        Text("e.g. Add a dark mode toggle")
    }

    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Text("Send")
    }

    internal val resetAgentLabel: @Composable RowScope.() -> Unit = {
        Text("Reset agent")
    }

    internal val resetAgentTitle: @Composable () -> Unit = {
        Text("Reset build agent?")
    }

    internal val resetAgentText: @Composable () -> Unit = {
        Text("A fresh agent and conversation are created for this app. The old agent's chat stays in your DMs.")
    }

    internal val resetConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }

    internal val resetCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val changeAccessLabel: @Composable RowScope.() -> Unit = {
        Text("Change access")
    }

    /**
     * The error color from the color scheme marks this as a destructive action;
     * removeBrandingLabel, deleteLabel and deleteConfirmLabel use the same styling.
     */
    internal val removeCollaboratorLabel: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val editEnvironmentLabel: @Composable RowScope.() -> Unit = {
        Text("Edit environment")
    }

    internal val uploadLabel: @Composable RowScope.() -> Unit = {
        Text("Upload")
    }

    internal val removeBrandingLabel: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val editPublicRoutesLabel: @Composable RowScope.() -> Unit = {
        Text("Edit public routes")
    }

    internal val redeployLabel: @Composable RowScope.() -> Unit = {
        Text("Redeploy")
    }

    internal val stopLabel: @Composable RowScope.() -> Unit = {
        Text("Stop")
    }

    internal val startLabel: @Composable RowScope.() -> Unit = {
        Text("Start")
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Top padding of 8 dp separates this section label from the items above it;
     * deployHistoryHeader uses the same spacing.
     */
    internal val previewsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Previews", Modifier.padding(top = 8.dp))
    }

    internal val promoteLabel: @Composable RowScope.() -> Unit = {
        Text("Promote")
    }

    internal val deployHistoryHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Deploy history", Modifier.padding(top = 8.dp))
    }

    /**
     * Fixed at 20 dp, smaller than the default indicator, so it takes less room inside the history
     * section than loadingSpinner does.
     */
    internal val historySpinner: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(Modifier.size(20.dp))
    }

    internal val noDeploysText: @Composable LazyItemScope.() -> Unit = {
        Text("No deploys yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val rollBackLabel: @Composable RowScope.() -> Unit = {
        Text("Roll back")
    }

    internal val noCommitsText: @Composable LazyItemScope.() -> Unit = {
        Text("No commits", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Identical to rollBackLabel but kept as a separate val, so either one can be reworded without
     * changing the other.
     */
    internal val rollBackConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Roll back")
    }

    internal val rollBackCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val rollBackTitle: @Composable () -> Unit = {
        Text("Roll back?")
    }

    internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val deleteAppText: @Composable () -> Unit = {
        Text("This stops and removes the app. Persistent data will be preserved.")
    }

    /**
     * Like every label here, it only renders text; any copying is left to the click handler of the
     * button that receives it.
     */
    internal val copyCurlLabel: @Composable RowScope.() -> Unit = {
        Text("Copy curl")
    }
}
