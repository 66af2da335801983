/*
 * Draws one member row with a checkbox and the member's name, reading edit rights and allowed ids
 * from the shared access state. A row click and a checkbox change each go to their own toggle
 * object, built from the view model and the member. Both stay disabled unless access allows
 * editing.
 */
package com.fenraro.app.feature.apps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.fenraro.app.core.model.WorkspaceMember

class AllowedMemberRow(
    private val items: List<WorkspaceMember>,
    private val access: AccessState,
    private val vm: AppsViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = access.canEdit,
                    onClick = remember(vm, member) {
                        // Remembered per view model and member, so recomposition reuses the same
                        // handler until either changes.
                        ToggleMemberOnRowClick(vm, member)
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box is ticked only when the member's user id is among the allowed ids.
            val checked = access.allowedUserIds.contains(member.userId)
            Checkbox(
                checked = checked,
                onCheckedChange = remember(vm, member) {
                    // Keyed like the row handler, so both toggles follow the same member.
                    ToggleMemberOnCheck(vm, member)
                },
                enabled = access.canEdit,
            )
            val displayName = member.displayName
            // Members without a display name are shown by their e-mail.
            Text(
                text = if (displayName.isBlank()) {
                    member.email
                } else {
                    displayName
                },
            )
        }
    }
}
