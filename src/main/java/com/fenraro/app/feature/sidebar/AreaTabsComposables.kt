package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the sidebar area tabs.
@Suppress("ktlint", "detekt", "KotlinUnusedImports", "MagicNumber")
internal object AreaTabsComposables {
    /**
     * Held once in a top-level object so every list item reuses the same lambda instance instead
     * of allocating a new one per recomposition; it captures no state, so sharing is fine.
     */
    private val createAndBuildHeader: @Composable LazyItemScope.() -> Unit = {
        SidebarSectionHeader("Create & build")
    }
    /**
     * Exposed only through this getter; this name is what callers reference, so renaming
     * it breaks every call site while the private val can be renamed freely.
     */
    internal val createAndBuildHeaderItem
        get() = createAndBuildHeader

    private val yourAppsHeader: @Composable LazyItemScope.() -> Unit = {
        SidebarSectionHeader("Your apps")
    }
    internal val yourAppsHeaderItem
        get() = yourAppsHeader

    /**
     * The 20.dp indicator sits at the top start inside 16.dp padding, so the loading row lines up
     * with list content rather than centring in the sidebar.
     */
    private val appsLoading: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopStart) { CircularProgressIndicator(modifier = Modifier.size(20.dp)) }
    }
    internal val appsLoadingItem
        get() = appsLoading

    private val noAppsEmpty: @Composable LazyItemScope.() -> Unit = {
        SidebarEmpty("No apps yet — build one with AI")
    }
    internal val noAppsItem
        get() = noAppsEmpty

    /**
     * Receives RowScope because it fills a button's content slot, unlike the LazyItemScope headers
     * used as list items.
     */
    private val newAgentLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "New agent",
        )
    }
    internal val newAgentButtonContent
        get() = newAgentLabel

    private val messageLabel: @Composable () -> Unit = {
        Text(
            text = "Message",
        )
    }
    internal val messageText
        get() = messageLabel

    /**
     * Same text as removeAgentLabel but drawn in the theme's error colour; the two are kept apart
     * so callers can pick the plain or destructive look.
     */
    private val removeAgentErrorLabel: @Composable () -> Unit = {
        Text(
            text = "Remove Agent",
            color = MaterialTheme.colorScheme.error,
        )
    }
    internal val removeAgentErrorText
        get() = removeAgentErrorLabel

    private val removeAgentLabel: @Composable () -> Unit = {
        Text(
            text = "Remove Agent",
        )
    }
    internal val removeAgentTitle
        get() = removeAgentLabel

    private val removeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            color = MaterialTheme.colorScheme.error,
        )
    }
    internal val removeButtonContent
        get() = removeLabel

    private val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }
    internal val cancelButtonContent
        get() = cancelLabel

    private val membersHeader: @Composable LazyItemScope.() -> Unit = {
        SidebarSectionHeader("Members")
    }
    internal val membersHeaderItem
        get() = membersHeader

    private val securityHeader: @Composable LazyItemScope.() -> Unit = {
        SidebarSectionHeader("Security")
    }
    internal val securityHeaderItem
        get() = securityHeader

    private val accountHeader: @Composable LazyItemScope.() -> Unit = {
        SidebarSectionHeader("Account")
    }
    internal val accountHeaderItem
        get() = accountHeader

    /**
     * Adds 24.dp of empty space after the last list item.
     */
    private val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
    internal val bottomSpacerItem
        get() = bottomSpacer
}
