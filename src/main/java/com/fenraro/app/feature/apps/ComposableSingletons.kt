/*
 * Holds the fixed text and header content for the app admin and apps screens as composable lambdas
 * in two objects, so screen code passes these ready-made values into component slots instead of
 * writing inline lambdas. Each value is created once, when its object is first used, and the same
 * instance is handed over on every recomposition. The receiver type of each lambda decides which
 * slot it fits: RowScope for button content, LazyItemScope for lazy list items, LazyGridItemScope
 * for lazy grid items, and no receiver for titles, labels, placeholders and icons. Colors read
 * from MaterialTheme are looked up when the lambda runs, so they follow the theme active at that
 * point.
 */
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
     * A plus sign in titleLarge typography stands in for an icon, so it reads larger than the
     * plain menu labels beside it.
     */
    internal val addMenuIcon: @Composable () -> Unit = {
        Text("+", style = MaterialTheme.typography.titleLarge)
    }

    /**
     * Same text as installDialogTitle, but a separate value of the same no-receiver type, so the
     * menu entry and the dialog title can be changed independently.
     */
    internal val installAppMenuLabel: @Composable () -> Unit = {
        Text("Install App")
    }

    internal val importFromGiteaMenuLabel: @Composable () -> Unit = {
        Text("Import from Gitea")
    }

    internal val appDefinitionsMenuLabel: @Composable () -> Unit = {
        Text("App definitions")
    }

    /**
     * This and [uninstallMenuLabel] render the same red "Uninstall" text but are not
     * interchangeable: this one needs a RowScope receiver, while that one takes none. Keep the
     * receiver type when moving a label between slots.
     */
    internal val uninstallConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Uninstall", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val uninstallDialogTitle: @Composable () -> Unit = {
        Text("Uninstall App")
    }

    /**
     * A text glyph used as the trigger for a menu; it has no receiver, so it fits an icon slot
     * rather than button content.
     */
    internal val moreMenuIcon: @Composable () -> Unit = {
        Text("⋯")
    }

    internal val secretsMenuLabel: @Composable () -> Unit = {
        Text("Secrets")
    }

    internal val accessMenuLabel: @Composable () -> Unit = {
        Text("Access")
    }

    internal val publicRoutesMenuLabel: @Composable () -> Unit = {
        Text("Public Routes")
    }

    internal val uninstallMenuLabel: @Composable () -> Unit = {
        Text(text = "Uninstall", color = MaterialTheme.colorScheme.error)
    }

    internal val openButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    /**
     * Stop and Start take their colors from NzeroColors, unlike the red Uninstall and Remove
     * labels, which use colorScheme.error from the Material theme.
     */
    internal val stopButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Stop", color = NzeroColors.danger)
    }

    internal val startButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Start", color = NzeroColors.ok)
    }

    internal val redeployButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Redeploy")
    }

    internal val logsButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Logs")
    }

    internal val installDialogTitle: @Composable () -> Unit = {
        Text("Install App")
    }

    internal val subdomainFieldLabel: @Composable () -> Unit = {
        Text("Subdomain")
    }

    internal val importDialogTitle: @Composable () -> Unit = {
        Text("Import App")
    }

    internal val giteaRepositoryFieldLabel: @Composable () -> Unit = {
        Text("Gitea repository")
    }

    /**
     * Shown as a hint in the empty field in owner/name form; it is not entered as a value.
     */
    internal val repositoryPlaceholder: @Composable () -> Unit = {
        Text("exampleorg/myapp")
    }

    internal val importConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Import")
    }

    /**
     * This, [cancelLabel] and [importCancelLabel] are separate "Cancel" labels, so changing one does
     * not change the others.
     */
    internal val installCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val definitionsDoneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val definitionsDialogTitle: @Composable () -> Unit = {
        Text("App definitions")
    }

    /**
     * This, [removeDefinitionConfirmLabel], [removeSecretLabel] and [removePathLabel] are identical red "Remove" labels, each kept
     * separate for its own slot. Changing one leaves the others as they are.
     */
    internal val removeDefinitionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val removeDefinitionConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val importCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Body text only; the lambda displays this statement and performs nothing itself.
     */
    internal val removeDefinitionText: @Composable () -> Unit = {
        Text("The definition is removed from the catalog. Installed apps keep running.")
    }

    internal val refreshLogsLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    internal val copyLogsLabel: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }

    internal val searchLogsPlaceholder: @Composable () -> Unit = {
        Text("Search logs...")
    }

    /**
     * The LazyItemScope receiver means this is meant to be the content of a lazy list item, for
     * example inside item { }, not a plain child of a column or row.
     */
    internal val noSecretsMessage: @Composable LazyItemScope.() -> Unit = {
        Text("No secrets configured for this app.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val generateSecretLabel: @Composable RowScope.() -> Unit = {
        Text("Generate")
    }

    /**
     * Top padding of 16 dp separates this header from the item before it, while the 4 dp below
     * keeps it close to the rows it introduces.
     */
    internal val customVariablesHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(
            text = "Custom variables",
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        )
    }

    internal val removeSecretLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove", color = MaterialTheme.colorScheme.error)
    }

    internal val variableNamePlaceholder: @Composable () -> Unit = {
        Text("Name (e.g. API_KEY)")
    }

    internal val addVariableLabel: @Composable RowScope.() -> Unit = {
        Text("Add variable")
    }

    /**
     * This header has no padding, while allowedUsersHeader adds 16 dp on top only, so the gap
     * between the two sections comes from the second header.
     */
    internal val accessLevelHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Access level")
    }

    internal val allowedUsersHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel(
            text = "Allowed users",
            modifier = Modifier.padding(top = 16.dp),
        )
    }

    internal val loadingMembersMessage: @Composable LazyItemScope.() -> Unit = {
        Text("Loading members...", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val publicPathsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Public paths")
    }

    internal val pathPlaceholder: @Composable () -> Unit = {
        Text("/path")
    }

    internal val removePathLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Unlike the other button labels, this has no RowScope receiver, so it fits a slot typed () ->
     * Unit and cannot be passed where RowScope content is expected.
     */
    internal val addPathLabel: @Composable () -> Unit = {
        Text("+ Add Path")
    }

    /**
     * Static hint in bodySmall with 8 dp above and below; the wildcard rule and example paths are
     * only shown to the user, and nothing here checks entered paths against them.
     */
    internal val publicPathsHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Paths that bypass authentication. Use /* for wildcards. Example: /health, /api/webhook/*",
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Same text as saveLabel but a separate value, so the routes button and the access Save button
     * can diverge.
     */
    internal val saveRoutesButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
}

/**
 * Content for the apps grid: headers and the empty message carry a LazyGridItemScope receiver, so
 * they fit items of a lazy grid and not a lazy list, while the button content uses RowScope and
 * the placeholder takes no receiver.
 */
internal object AppsScreenComposables {
  internal val yourAppsHeader: @Composable LazyGridItemScope.() -> Unit = {
    SectionLabel("Your apps")
  }

  internal val availableHeader: @Composable LazyGridItemScope.() -> Unit = {
    SectionLabel("Available")
  }

  /**
   * fillMaxWidth is what lets TextAlign.Center take effect: without it the Text would be only as
   * wide as its words and centering inside it would change nothing, and the 32 dp vertical padding
   * gives the empty state room.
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
   * Separate from searchLogsPlaceholder, so the two search fields can be worded differently.
   */
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search apps...")
  }
}
