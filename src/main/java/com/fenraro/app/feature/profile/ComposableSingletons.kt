/*
 * Holds ready-made composable lambdas for the workspace invite screen, each showing one fixed
 * label, header or message. Keeping them as vals in an object means every caller shares one lambda
 * instance instead of building a new one each time it is used. The receiver type of each lambda
 * decides which content slot it can fill.
 */
package com.fenraro.app.feature.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming", "ktlint:standard:argument-list-wrapping", "ktlint:standard:parameter-list-wrapping", "ktlint:standard:multiline-expression-wrapping")
object ComposableSingletons {
    /**
     * Groups every invite-screen lambda under one name, so callers refer to them as
     * InviteScreenComposables members.
     */
    object InviteScreenComposables {
        /**
         * The LazyItemScope receiver means this lambda can only run inside an item block of a lazy
         * list.
         */
        internal val createInviteHeader: @Composable (
            LazyItemScope.() -> Unit
        ) = @Composable { Header("Create New Invite") }

        internal val noInvitesText: @Composable (
            LazyItemScope.() -> Unit
        ) = @Composable {
            // Muted onSurfaceVariant colour and 16 dp of padding mark this as an empty-state
            // message.
            Text(
                "No active invites",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        internal val activeInvitesHeader: @Composable (
            LazyItemScope.() -> Unit
        ) = @Composable { Header("Active Invites") }

        /**
         * With no receiver, this lambda fits any plain composable slot.
         */
        internal val scanToJoinTitle: @Composable (
            () -> Unit
        ) = @Composable { Text("Scan to Join Workspace") }

        /**
         * Sample text only, with ellipses in place of real parts, so it cannot be taken for a
         * working link.
         */
        internal val inviteLinkPlaceholder: @Composable (
            () -> Unit
        ) = @Composable { Text("https://…/invite/…") }

        internal val inviteLinkLabel: @Composable (
            () -> Unit
        ) = @Composable { Text("Invite link") }

        /**
         * A RowScope receiver matches the content slot of Material buttons.
         */
        internal val scanQrLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Scan QR code") }

        /**
         * Uses the Unicode minus sign rather than a hyphen, so it pairs visually with plusLabel.
         */
        internal val minusLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("−") }

        internal val joinLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Join") }

        /**
         * Shows the same text as joinLabel but is a separate val, so either can change without
         * affecting the other.
         */
        internal val confirmJoinLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Join") }

        internal val revokeLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable {
            // The theme's error colour marks revoking as a destructive action.
            Text(
                "Revoke",
                color = MaterialTheme.colorScheme.error
            )
        }

        internal val copyLinkLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Copy Link") }

        internal val qrCodeLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("QR Code") }

        internal val doneLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Done") }

        internal val cancelJoinLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Cancel") }

        internal val plusLabel: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("+") }
    }
}
