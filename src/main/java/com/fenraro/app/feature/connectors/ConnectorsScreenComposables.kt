/*
 * Holds the fixed titles, button labels, list items and warning text of the connectors screen,
 * each as a lambda stored in a val of the object. The receiver type of each lambda sets where it
 * fits: RowScope ones go into slots that supply a row receiver, LazyItemScope ones are bodies of
 * lazy list items, and those with no receiver suit plain slots such as titles. Colors are read
 * from MaterialTheme when the lambda runs, so they follow the current theme.
 */
package com.fenraro.app.feature.connectors

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenraro.app.ui.SectionLabel

/**
 * Shared composable lambdas used by the connectors screen, kept as single
 * instances instead of being recreated on every recomposition.
 */
internal object ConnectorsScreenComposables {
    internal val agentAccessTitle: @Composable () -> Unit = { Text("Agent access") }

    /**
     * Renders the same text as cancelLabel, but the two are separate values, so editing one leaves
     * the other unchanged.
     */
    internal val dialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

    internal val noConnectorsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No connectors available. Connect services from the Catalog tab first.",
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Emits two children in order, a divider and then the section label, inside one list item.
     */
    internal val availableHeader: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        SectionLabel("Available to add")
    }

    internal val dialogDisconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Disconnect", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Identical in output to dialogDisconnectLabel, but kept as a separate value.
     */
    internal val disconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Disconnect", color = MaterialTheme.colorScheme.error)
    }

    internal val disconnectWarningText: @Composable () -> Unit = {
        Text("This removes the connection and revokes access for any agents using it.")
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val catalogTitle: @Composable () -> Unit = { Text("Catalog") }

    internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(modifier = Modifier.padding(16.dp))
    }
}
