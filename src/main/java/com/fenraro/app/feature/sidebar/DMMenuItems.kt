/*
 * Renders a DM's dropdown entries: Close for every DM, and Leave only when dm.isGroup(me) holds.
 * Both clicks first set menuFor to null to dismiss the menu, then act.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenraro.app.core.model.DMChannel

// File: ChatsTab.kt:96
@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
internal class DMMenuItems(
    private val env: SidebarEnv,
    private val dm: DMChannel,
    private val me: String,
    private val menuFor: MutableState<String?>,
    private val toLeave: MutableState<DMChannel?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The click lambda is remembered with env and dm as keys, so it is rebuilt only when one
        // of them changes; it calls env.vm.closeDM after the menu is dismissed.
        DropdownMenuItem(
            text = { Text("Close") },
            onClick = remember(env, dm) { { menuFor.value = null; env.vm.closeDM(dm.id) } },
        )
        // Only group conversations can be left
        if (dm.isGroup(me)) {
            // Leave does not leave here: it stores dm in toLeave, and other code that reads that
            // state does the leaving, as LeaveDM does.
            DropdownMenuItem(
                text = { Text("Leave") },
                onClick = remember(dm) { { menuFor.value = null; toLeave.value = dm } },
            )
        }
    }
}
