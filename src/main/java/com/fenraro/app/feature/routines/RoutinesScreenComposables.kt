/*
 * Holds fixed Compose UI fragments for the routines screen as stored lambdas, grouped by the
 * receiver their slot expects: RowScope for button content, LazyItemScope for lazy-list items, and
 * no receiver for dialog titles and field labels.
 */
package com.fenraro.app.feature.routines

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenraro.app.ui.SectionLabel

/**
 * Each property is initialized once with the object, so every use passes the same lambda instance
 * rather than a new one per composition.
 */
internal object RoutinesScreenComposables {
    val newLambda: @Composable RowScope.() -> Unit = {
        Text("New")
    }

    val newRoutineLambda: @Composable RowScope.() -> Unit = {
        Text("New routine")
    }

    /**
     * The error color is read from MaterialTheme when the lambda runs, so it follows whichever
     * theme wraps the call site.
     */
    val deleteActionLambda: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    /**
     * All three section labels use the same 12.dp top padding.
     */
    val configurationLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Configuration", Modifier.padding(top = 12.dp))
    }

    val instructionsLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Instructions", Modifier.padding(top = 12.dp))
    }

    val recentRunsLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Recent runs", Modifier.padding(top = 12.dp))
    }

    val runsLoadingLambda: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(Modifier.padding(8.dp))
    }

    val noRunsLambda: @Composable LazyItemScope.() -> Unit = {
        Text("No runs yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val deleteTitleLambda: @Composable () -> Unit = {
        Text("Delete Routine")
    }

    val deleteConfirmLambda: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val doneLambda: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * Text-field label slot.
     */
    val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    val instructionsFieldLabel: @Composable () -> Unit = {
        Text("Instructions")
    }

    /**
     * The example is standard five-field cron: minute 0, hour 9, any day of month, any month,
     * weekdays 1 through 5.
     */
    val cronLabel: @Composable () -> Unit = {
        Text("Cron expression (e.g. 0 9 * * 1-5)")
    }

    val keywordLabel: @Composable () -> Unit = {
        Text("Keyword (optional)")
    }
}
