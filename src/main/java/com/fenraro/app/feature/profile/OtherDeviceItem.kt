/*
 * Draws one row of a lazy device list, chosen by index: the device is shown as not current, busy
 * while the shared state's revoking id equals its id, and its revoke action stores that device in
 * the shared toRevoke state.
 */
package com.fenraro.app.feature.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Row content for each device in the list, followed by an inset divider. */
class OtherDeviceItem(
    private val items: List<UserDevice>,
    private val state: State<DevicesState>,
    private val toRevoke: MutableState<UserDevice?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val device = items[index]
        val areEqual = state.value.revoking == device.id
        // Keyed on the device, so the callback is rebuilt only when this row's device changes.
        val invoke = remember(device) { { toRevoke.value = device } }
        DeviceRow(
            device = device,
            isCurrent = false,
            isBusy = areEqual,
            onRevoke = invoke
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 64.dp)
        )
    }
}
