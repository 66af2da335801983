/*
 * Composes one meetings-list row from its index. It looks up the summary, builds the title and
 * subtitle through MeetingLabels, and marks the row live against the current call state. It passes
 * MeetingRow remembered select and join callbacks, then draws a divider inset past the leading
 * area.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZoneId

/** Renders one meeting row of the meetings list followed by an inset divider. */
class SessionItem(
    private val items: List<HuddleSessionSummary>,
    private val myName: String,
    private val zone: ZoneId?,
    private val vm: MeetingsViewModel,
    private val manager: HuddleManager,
    private val wid: String,
    private val callsDelegate: State<HuddleState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val session = items[index]
        val title = MeetingLabels.label(session, myName)
        // zone must be set by the time rows compose; the !! throws when it is null.
        val meta = MeetingLabels.subtitle(session, myName, zone!!)
        // The row is live when the current call runs in this session's channel.
        val live = session.channel != null && callsDelegate.value.channelId == session.channel
        MeetingRow(
            session,
            title,
            meta,
            live,
            remember(vm, session) {
                // Keyed on vm and session, so the row keeps one callback instance across
                // recompositions until either changes.
                SelectMeeting(vm, session)
            },
            remember(session, manager, wid, title) {
                // title is a key too, so a relabelled session gets a fresh join callback carrying
                // the new title.
                JoinMeeting(session, title, manager, wid)
            },
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 64.dp),
        )
    }
}
