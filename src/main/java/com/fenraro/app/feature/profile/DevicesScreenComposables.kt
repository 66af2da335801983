/*
 * Holds the fixed text pieces of a device list screen as composable lambdas stored in an object,
 * so each one is built once and every caller gets the same instance. The LazyItemScope lambdas fit
 * lazy list item slots, and the RowScope ones fit row-content slots such as button labels.
 */
package com.fenraro.app.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object DevicesScreenComposables {
    val otherDevicesHeader: @Composable LazyItemScope.() -> Unit = {
        Header("Other Devices")
    }

    val thisDeviceHeader: @Composable LazyItemScope.() -> Unit = {
        Header("This Device")
    }

    val encryptionBanner: @Composable LazyItemScope.() -> Unit = {
        EncryptionBanner()
    }

    /**
     * Uses onSurfaceVariant so this empty-state message reads as secondary text.
     */
    val noDevicesText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No devices have registered encryption keys.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The error color marks revoking as the destructive choice, unlike the plain cancel label.
     */
    val revokeLabel: @Composable RowScope.() -> Unit = {
        Text("Revoke", color = MaterialTheme.colorScheme.error)
    }

    val revokeDeviceTitle: @Composable () -> Unit = {
        Text("Revoke Device")
    }

    val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
