/*
 * Renders the chats tab of the sidebar. It switches between direct messages and channels, and
 * shows a filter field, section headers and item rows inside a pull-to-refresh list. All list data
 * is read from SidebarState, and every action goes through SidebarEnv: opening pages, refreshing
 * through the view model, and launching work on its scope. Leaving a DM takes two steps. A row's
 * leave action stores the target DM, and confirming the dialog launches LeaveDM. Any error message
 * that LeaveDM writes back into shared state opens a second dialog.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.fenraro.app.core.model.DMChannel

import kotlinx.coroutines.launch

/**
 * Title of the confirmation dialog shown before a DM is left.
 */
const val LEAVE_TITLE = "Leave conversation?"

/**
 * Body of that same confirmation dialog.
 */
const val LEAVE_MESSAGE =
    "You'll stop getting messages and lose access to its history. Someone in it can add you back."

/**
 * DMs / Channels section switcher with search, plus people + guest sections inside the DMs
 * section.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsTab(env: SidebarEnv, state: SidebarState) {
    // Presence statuses are collected with lifecycle awareness and handed to the member and guest
    // rows, so those rows recompose when a status changes.
    val statuses by env.container.presence.statuses.collectAsStateWithLifecycle()
    // Saveable, so the chosen section survives configuration changes; DMs is the starting section.
    var section by rememberSaveable { mutableStateOf(ChatSection.DMS) }
    // The filter text resets whenever the section changes.
    var filter by rememberSaveable(section) { mutableStateOf("") }
    // Id of the DM whose row menu is open. Because it is a single value, opening one menu replaces
    // any other, and closing sets it back to null.
    var menuFor by remember { mutableStateOf<String?>(null) }
    // A non-null value means the leave confirmation dialog below is showing for this DM.
    var leaveTarget by remember { mutableStateOf<DMChannel?>(null) }
    val leaveErrorState = remember { mutableStateOf<String?>(null) }
    // The holder is kept as a State object as well as a delegate because LeaveDM receives the
    // holder itself and can write an error into it from its coroutine.
    var leaveError by leaveErrorState
    val you = env.user.id

    Column(modifier = Modifier.fillMaxSize()) {
        // The header action label follows the current section.
        val ext = if (section == ChatSection.DMS) "New" else "+ Channel"
        WorkspaceHeader(env, ext) {
            // The header action opens the creation page for whichever section is selected.
            env.openPage(if (section == ChatSection.DMS) SidebarPage.NEW_DM else SidebarPage.CREATE_CHANNEL)
        }
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The index and the entry count are passed to itemShape so the outer buttons get the
            // rounded end corners.
            ChatSection.entries.forEachIndexed { i, option ->
                SegmentedButton(
                    selected = section == option,
                    onClick = { section = option },
                    shape = SegmentedButtonDefaults.itemShape(i, ChatSection.entries.size),
                    label = {
                        val count = if (option == ChatSection.DMS) {
                            // The DMs badge adds human DM unread and agent unread. For example, 3
                            // + 2 gives "Direct messages · 5", and a count of 0 shows the bare
                            // label.
                            state.totalHumanDMUnread + state.totalAgentUnread
                        } else {
                            state.totalChannelUnread
                        }
                        Text(
                            (if (option == ChatSection.DMS) "Direct messages" else "Channels") +
                                if (count > 0) " · $count" else ""
                        )
                    },
                )
            }
        }

        // The refresh indicator follows state.isLoading, and pulling down calls the view model's
        // refresh.
        PullToRefreshBox(
            isRefreshing = state.isLoading,
            onRefresh = env.vm::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The error text appears only when there are no channels and no DMs at all, so
                // data that is already loaded is never replaced by the message.
                state.error?.let { err ->
                    if (state.channels.isEmpty() && state.dms.isEmpty()) {
                        item { Text(err, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
                    }
                }

                when (section) {
                    ChatSection.DMS -> {
                        // Shows at most 10 recent human DMs; when there are none, both the header
                        // and the strip are left out.
                        val recentConvos = state.recentHumanDMs(10)
                        if (recentConvos.isNotEmpty()) {
                            item { SidebarSectionHeader("Recent") }
                            item { RecentStrip(env, state, recentConvos) }
                        }

                        item { FilterField(filter, "Filter conversations") { filter = it } }

                        // DMs are matched against their title as seen by the current user, not
                        // against a raw name.
                        val visibleDms = state.dms.filter { it.title(you).matchesFilter(filter) }
                        item { SidebarSectionHeader("Messages") }
                        // The empty notice is held back while DMs are still loading. Its wording
                        // depends on whether the filter is blank.
                        if (visibleDms.isEmpty() && !state.isLoadingDMs) {
                            item { SidebarEmpty(if (filter.isBlank()) "No conversations yet" else "No conversations found") }
                        }
                        // Keys carry a prefix for each kind (d-, m-, g-, c-, p-) so that equal ids
                        // from different kinds never collide in the one LazyColumn. The row's menu
                        // callback sets or clears menuFor with this DM's id.
                        items(visibleDms, key = { "d-${it.id}" }) { dm ->
                            DmItem(
                                dm,
                                you,
                                state,
                                env,
                                menuOpen = menuFor == dm.id,
                                onMenuChange = { open -> menuFor = if (open) dm.id else null },
                                onLeave = { leaveTarget = dm },
                            )
                        }

                        val visiblePeople = state.people(you).filter { it.displayName.matchesFilter(filter) }
                        item { SidebarSectionHeader("People", onAdd = { env.openPage(SidebarPage.NEW_DM) }) }
                        // The notice shows only when the workspace has members but none are left
                        // in the filtered people list. With no members at all, nothing is shown.
                        if (visiblePeople.isEmpty() && state.members.isNotEmpty()) {
                            item { SidebarEmpty("No one online right now") }
                        }
                        items(visiblePeople, key = { "m-${it.userId}" }) { member ->
                            MemberItem(member, env, state, you, statuses)
                        }

                        val visibleGuests = state.guests.filter { it.displayName.matchesFilter(filter) }
                        // The Guests header and rows are left out entirely when no guest matches
                        // the filter.
                        if (visibleGuests.isNotEmpty()) {
                            item { SidebarSectionHeader("Guests") }
                            items(visibleGuests, key = { "g-${it.userId}" }) { guest ->
                                GuestItem(guest, env, state, you, statuses)
                            }
                        }
                    }

                    ChatSection.CHANNELS -> {
                        item { FilterField(filter, "Filter channels") { filter = it } }
                        // Public and private channels are filtered by name using the same text.
                        val publicCh = state.publicChannels.filter { it.name.matchesFilter(filter) }
                        val privateCh = state.privateChannels.filter { it.name.matchesFilter(filter) }

                        item { SidebarSectionHeader("Channels", onAdd = { env.openPage(SidebarPage.CREATE_CHANNEL) }) }
                        // The empty notice depends only on the public list and stays hidden while
                        // channels are loading.
                        if (publicCh.isEmpty() && !state.isLoadingChannels) item { SidebarEmpty("No channels yet") }
                        items(publicCh, key = { "c-${it.id}" }) { channel -> ChannelItem(channel, state, env) }

                        // The Private section appears only when at least one private channel
                        // matches.
                        if (privateCh.isNotEmpty()) {
                            item { SidebarSectionHeader("Private") }
                            items(privateCh, key = { "p-${it.id}" }) { channel ->
                                PrivateChannelItem(channel, state, env)
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming clears leaveTarget before launching, so the dialog closes at once while LeaveDM
    // runs on env.scope with the error holder.
    leaveTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { leaveTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    leaveTarget = null
                    env.scope.launch(block = LeaveDM(env, target, leaveErrorState))
                }) { Text("Leave") }
            },
            dismissButton = {
                TextButton(onClick = { leaveTarget = null }) { Text("Cancel") }
            },
            title = { Text(LEAVE_TITLE) },
            text = { Text(LEAVE_MESSAGE) },
        )
    }

    // Shown whenever the error holder contains a message; both OK and dismiss clear it.
    leaveError?.let {
        AlertDialog(
            onDismissRequest = { leaveError = null },
            confirmButton = {
                TextButton(onClick = { leaveError = null }) { Text("OK") }
            },
            title = { Text("Couldn't leave conversation") },
            text = { Text(it) },
        )
    }
}
