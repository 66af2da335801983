/*
 * Fixed composable lambdas that draw the agent sheets' text labels, the more-menu glyph, list
 * section headers, an empty state and a spacer, with no parameters or state. The receiver type of
 * each lambda decides where it fits: the RowScope ones go into row-shaped slots such as button or
 * menu-item content, the LazyItemScope ones go inside lazy list item blocks, and the plain ones go
 * into slots with no receiver. Because these are vals on an object, each lambda is built once, and
 * callers pass the same instance every time.
 */
package com.fenraro.app.feature.chat.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable content shared by the agent sheets (menu entries, button labels, list headers).
object AgentSheetsComposables {
    /**
     * The icon is a text glyph styled with titleLarge rather than a vector icon, so its size
     * follows the typography settings.
     */
    internal val moreMenuIcon: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u22EF",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * The raw string literals put a symbol and two spaces before each label, so the gap between
     * glyph and word is part of the text itself.
     */
    internal val newConversationLabel: @Composable () -> Unit = {
        Text(text = """✎  New conversation""")
    }

    internal val voiceChatLabel: @Composable () -> Unit = {
        Text(text = """〰  Voice chat""")
    }

    internal val chatsLabel: @Composable () -> Unit = {
        Text(text = """🕘  Chats""")
    }

    internal val filesLabel: @Composable () -> Unit = {
        Text(text = """📁  Files""")
    }

    internal val connectorsLabel: @Composable () -> Unit = {
        Text(text = """🧩  Connectors & settings""")
    }

    /**
     * The destructive actions (this one, file delete and connector removal) use the theme's error
     * color, which sets them apart from neutral actions like Open and Link.
     */
    internal val deleteSessionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val openSessionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open")
    }

    internal val linkLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Link")
    }

    /**
     * This draws the same content as deleteSessionLabel but is a separate value, so editing one
     * leaves the other unchanged.
     */
    internal val deleteFileLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete",
            color = MaterialTheme.colorScheme.error,
        )
    }

    // Section header above the enabled connectors.
    internal val enabledHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Enabled",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(
                top = 12.dp,
                bottom = 4.dp,
            ),
        )
    }

    /**
     * It uses the muted onSurfaceVariant color, like the headers, so an empty Enabled section
     * reads as secondary text.
     */
    internal val noneEnabledLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "None yet",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val removeConnectorLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Top padding is 16.dp here against 12.dp on enabledHeader, which leaves a slightly larger gap
     * before this second section.
     */
    internal val availableHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Available",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(
                top = 16.dp,
                bottom = 4.dp,
            ),
        )
    }

    // Empty state for the connector list.
    internal val noConnectorsMessage: @Composable LazyItemScope.() -> Unit = {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(text = "No connectors available")
            // The smaller labelSmall style and the muted color make this line read as a hint
            // beneath the title above it.
            Text(
                text = "Connect services like GitHub or Gmail from the desktop app first.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    /**
     * size(8.dp) sets both width and height to 8.dp; in a vertical list, the height is what
     * separates neighbouring items.
     */
    internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.size(8.dp))
    }
}
