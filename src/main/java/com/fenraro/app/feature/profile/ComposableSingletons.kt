package com.fenraro.app.feature.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each val holds one lambda instance for the whole process, so a composable that receives it gets
 * the same reference on every recomposition.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming", "ktlint:standard:argument-list-wrapping", "ktlint:standard:parameter-list-wrapping", "ktlint:standard:multiline-expression-wrapping")
object ComposableSingletons {
    /**
     * Groups the shared content lambdas used by the invite screens.
     */
    object InviteScreensKt {
        /**
         * The LazyItemScope receiver lets these be passed directly as lazy list item content.
         */
        internal val `lambda$1220385175`: @Composable (
            LazyItemScope.() -> Unit
        ) = @Composable { Header("Create New Invite") }

        /**
         * Onsurfacevariant keeps the empty-list message visually weaker than the section headers.
         */
        internal val `lambda$1566874716`: @Composable (
            LazyItemScope.() -> Unit
        ) = @Composable {
            Text(
                "No active invites",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        internal val `lambda$1661110301`: @Composable (
            LazyItemScope.() -> Unit
        ) = @Composable { Header("Active Invites") }

        internal val `lambda$907578636`: @Composable (
            () -> Unit
        ) = @Composable { Text("Scan to Join Workspace") }

        internal val `lambda$1513517905`: @Composable (
            () -> Unit
        ) = @Composable { Text("https://…/invite/…") }

        internal val `lambda$855135026`: @Composable (
            () -> Unit
        ) = @Composable { Text("Invite link") }

        /**
         * The RowScope receiver matches the content slot of Material 3 buttons, which lay their
         * children out in a row.
         */
        internal val `lambda$-1022700280`: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Scan QR code") }

        /**
         * The minus sign here is U+2212, not an ASCII hyphen, so the glyph width matches the "+"
         * label.
         */
        internal val `lambda$1543540191`: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("−") }

        internal val `lambda$-219119478`: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Join") }

        /**
         * This is a separate instance from the other "Join" label, so the two are not the same
         * reference.
         */
        internal val `lambda$839529114`: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Join") }

        /**
         * The error color marks revoking as a destructive action.
         */
        internal val `lambda$-693242312`: @Composable (
            RowScope.() -> Unit
        ) = @Composable {
            Text(
                "Revoke",
                color = MaterialTheme.colorScheme.error
            )
        }

        internal val `lambda$707264369`: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Copy Link") }

        internal val `lambda$-782407824`: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("QR Code") }

        internal val `lambda$-1392474061`: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Done") }

        internal val `lambda$-435394532`: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("Cancel") }

        internal val `lambda$-576259818`: @Composable (
            RowScope.() -> Unit
        ) = @Composable { Text("+") }
    }
}
