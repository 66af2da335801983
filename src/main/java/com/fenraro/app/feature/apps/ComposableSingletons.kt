package com.fenraro.app.feature.apps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenraro.app.ui.SectionLabel
import com.fenraro.app.ui.theme.NzeroColors

/** Shared static composable lambdas used by the app admin screen. */
@Suppress("ktlint:standard:property-naming")
internal object AppAdminScreenLabels {
    /**
     * Each label is held in a val, so every use shares one lambda instance instead of building a
     * new one on each recomposition.
     */
    internal val `lambda$-1550239845`: @Composable () -> Unit = {
        Text("+", style = MaterialTheme.typography.titleLarge)
    }

    internal val `lambda$-496320861`: @Composable () -> Unit = {
        Text("Install App")
    }

    internal val `lambda$-1679776422`: @Composable () -> Unit = {
        Text("Import from Gitea")
    }

    internal val `lambda$-1102580709`: @Composable () -> Unit = {
        Text("App definitions")
    }

    /**
     * This and the lambda for line 63 render the same red "Uninstall" text but are not
     * interchangeable: this one needs a RowScope receiver, while that one takes none. Keep the
     * receiver type when moving a label between slots.
     */
    internal val `lambda$-427668342`: @Composable RowScope.() -> Unit = {
        Text(text = "Uninstall", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-1397558840`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1916400227`: @Composable () -> Unit = {
        Text("Uninstall App")
    }

    internal val `lambda$340659173`: @Composable () -> Unit = {
        Text("⋯")
    }

    internal val `lambda$-1905799203`: @Composable () -> Unit = {
        Text("Secrets")
    }

    internal val `lambda$-466890554`: @Composable () -> Unit = {
        Text("Access")
    }

    internal val `lambda$-1267957915`: @Composable () -> Unit = {
        Text("Public Routes")
    }

    internal val `lambda$-2069025276`: @Composable () -> Unit = {
        Text(text = "Uninstall", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-546089557`: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    /**
     * Stop and Start take their colors from NzeroColors rather than MaterialTheme, so changing the
     * theme's color scheme leaves them unchanged.
     */
    internal val `lambda$-1109962205`: @Composable RowScope.() -> Unit = {
        Text(text = "Stop", color = NzeroColors.danger)
    }

    internal val `lambda$1244769676`: @Composable RowScope.() -> Unit = {
        Text(text = "Start", color = NzeroColors.ok)
    }

    internal val `lambda$-23966622`: @Composable RowScope.() -> Unit = {
        Text("Redeploy")
    }

    internal val `lambda$762384035`: @Composable RowScope.() -> Unit = {
        Text("Logs")
    }

    internal val `lambda$384325442`: @Composable () -> Unit = {
        Text("Install App")
    }

    internal val `lambda$1413437943`: @Composable () -> Unit = {
        Text("Subdomain")
    }

    internal val `lambda$675231388`: @Composable () -> Unit = {
        Text("Import App")
    }

    internal val `lambda$89731371`: @Composable () -> Unit = {
        Text("Gitea repository")
    }

    /**
     * This hint shows the expected owner/name shape of the repository field.
     */
    internal val `lambda$1905218860`: @Composable () -> Unit = {
        Text("exampleorg/myapp")
    }

    internal val `lambda$1873706032`: @Composable RowScope.() -> Unit = {
        Text("Import")
    }

    /**
     * This and the lambdas for lines 39 and 131 are separate "Cancel" labels, so changing one does
     * not change the others.
     */
    internal val `lambda$-305236095`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1290690007`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val `lambda$825645662`: @Composable () -> Unit = {
        Text("App definitions")
    }

    /**
     * This and the lambdas for lines 127, 166 and 205 are identical red "Remove" labels, each kept
     * separate for its own slot. Changing one leaves the others as they are.
     */
    internal val `lambda$658881575`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-1038187832`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-914906166`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-879185072`: @Composable () -> Unit = {
        Text("The definition is removed from the catalog. Installed apps keep running.")
    }

    internal val `lambda$-645162920`: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    internal val `lambda$1534092815`: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }

    internal val `lambda$-1563325972`: @Composable () -> Unit = {
        Text("Search logs...")
    }

    /**
     * LazyItemScope lambdas can only be passed where a lazy list item is built. A plain () -> Unit
     * lambda does not fit those slots.
     */
    internal val `lambda$-617316143`: @Composable LazyItemScope.() -> Unit = {
        Text("No secrets configured for this app.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val `lambda$1039178544`: @Composable RowScope.() -> Unit = {
        Text("Generate")
    }

    /**
     * The 16.dp top padding separates this label from the list entries above it, and the 4.dp
     * bottom padding keeps it close to the variables it heads.
     */
    internal val `lambda$125224524`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(
            text = "Custom variables",
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        )
    }

    internal val `lambda$233661633`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-609896475`: @Composable () -> Unit = {
        Text("Name (e.g. API_KEY)")
    }

    internal val `lambda$1003100557`: @Composable RowScope.() -> Unit = {
        Text("Add variable")
    }

    internal val `lambda$-1164117187`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Access level")
    }

    /**
     * This label has only top padding, unlike "Custom variables", so the rows below it start
     * directly under the label.
     */
    internal val `lambda$-1465164776`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(
            text = "Allowed users",
            modifier = Modifier.padding(top = 16.dp),
        )
    }

    internal val `lambda$-1661133`: @Composable LazyItemScope.() -> Unit = {
        Text("Loading members...", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val `lambda$1893617636`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val `lambda$1546920983`: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Public paths")
    }

    internal val `lambda$321412165`: @Composable () -> Unit = {
        Text("/path")
    }

    internal val `lambda$-1664653367`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1497185409`: @Composable () -> Unit = {
        Text("+ Add Path")
    }

    /**
     * This text only describes the path patterns to the user. Editing it does not change how paths
     * are matched.
     */
    internal val `lambda$1732348751`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Paths that bypass authentication. Use /* for wildcards. Example: /health, /api/webhook/*",
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val `lambda$1606143424`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
}

/**
 * Composable lambdas held as singletons, so each use passes the same instance instead of
 * allocating a new lambda on every recomposition.
 */
internal object AppsScreenComposables {
  internal val yourAppsHeader: @Composable LazyGridItemScope.() -> Unit = {
    SectionLabel("Your apps")
  }

  internal val availableHeader: @Composable LazyGridItemScope.() -> Unit = {
    SectionLabel("Available")
  }

  /**
   * Fills the grid row width so the centered text sits in the middle of the row, with 32dp above
   * and below.
   */
  internal val noMatchesMessage: @Composable LazyGridItemScope.() -> Unit = {
    Text("No apps match your search",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center)
  }

  internal val manageButtonContent: @Composable RowScope.() -> Unit = {
    Text("Manage")
  }

  /**
   * Takes no receiver scope, unlike the grid items above.
   */
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search apps...")
  }
}
