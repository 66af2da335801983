/*
 * Renders one row of the new-DM member list for each index by reading that member from the list
 * and building its click handler from the sidebar environment. Every row this instance renders
 * reads the same busy state, so the single user id it holds decides which row shows the spinner.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenraro.app.core.model.WorkspaceMember

/**
 * Item content for the member list of the new-DM screen: one member row, with a
 * spinner at the end while a DM with that member is being opened.
 */
class NewDMMemberItem(
    private val items: List<WorkspaceMember>,
    private val env: SidebarEnv,
    private val onClose: () -> Unit,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val member = items[index]
        val d = member.displayName
        val avatar = member.avatarUrl
        val loader = env.container.imageLoader
        // Guests get the fixed label even if they have an email; otherwise a blank email gives
        // null, so a member with email "" shows no subtitle.
        val sub: String? = if (member.role == "guest") "Guest" else member.email.takeIf { it.isNotBlank() }
        // Keyed on member, env and onClose so that recompositions reuse one handler.
        val onClick = remember(member, env, onClose) {
            OpenDMWithMember(member, env, busy, error, onClose)
        }

        Box {
            MemberRow(
                displayName = d,
                avatarUrl = avatar,
                imageLoader = loader,
                subtitle = sub,
                onClick = onClick,
            )

            // A null busy value shows no spinner on any row.
            if (busy.value == member.userId) {
                CircularProgressIndicator(
                    modifier =
                        Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 16.dp)
                            .size(18.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}
