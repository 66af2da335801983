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
internal object ComposableSingletonsDevicesScreenKt {
    /**
     * Each value is built once when the object is first used, so every screen that refers to it
     * gets the same lambda instance. LazyItemScope receivers fit list item slots.
     */
    val lambda_952070332: @Composable LazyItemScope.() -> Unit = {
        Header("Other Devices")
    }

    val lambda1598386712: @Composable LazyItemScope.() -> Unit = {
        Header("This Device")
    }

    val lambda_2011307905: @Composable LazyItemScope.() -> Unit = {
        EncryptionBanner()
    }

    val lambda746677613: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No devices have registered encryption keys.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * RowScope receivers fit button content slots, which lay out their children in a row.
     */
    val lambda1998478277: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val lambda240851139: @Composable RowScope.() -> Unit = {
        Text("Revoke", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Has no receiver, so it fits any plain composable slot.
     */
    val lambda1842393034: @Composable () -> Unit = {
        Text("Revoke Device")
    }

    val lambda846451310: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
