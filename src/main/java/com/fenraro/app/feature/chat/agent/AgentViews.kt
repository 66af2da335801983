/*
 * Renders the live view of an agent turn: a tappable status strip with a pulsing dot and a running
 * timer, a bottom sheet that lists the turn's visible steps, and an inline card for approving or
 * answering a pending action. The strip and the sheet both see only steps whose isVisible is true,
 * so the timer start and the "Ran N tool calls" count come from the same subset. The card keeps
 * its own loading, chosen-option and error state, and private resolve sets that state before and
 * after a suspend callback that it launches in the card's coroutine scope.
 */
package com.fenraro.app.feature.chat.agent

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenraro.app.feature.chat.ChatSemanticColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The strip shown while an agent turn runs, plus the bottom sheet listing its steps.

/** Thin status bar: pulsing dot + current status + running
 *  time + chevron. Tapping invokes [onTap]. */
@Composable
fun AgentActivityStrip(
    agentName: String?,
    status: String,
    steps: List<AgentStep>,
    running: Boolean,
    onTap: () -> Unit,
) {
    // The infinite transition runs whether or not the agent is running. Alpha goes from 1 to 0.35
    // over 900 ms and back again, so one full pulse takes 1.8 s.
    val transition = rememberInfiniteTransition(label = "agent-pulse")
    val pulseAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "alpha",
    )

    // The earliest startedAt among visible steps, with steps lacking one skipped. For startedAt
    // values 12.0, null and 9.5, start is 9.5. If no visible step has a start, start is null and
    // no timer is shown.
    val start = steps.filter { it.isVisible }.mapNotNull { it.startedAt }.minOrNull()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .clickable(onClickLabel = "View agent activity", onClick = onTap)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The dot fades only while running. Otherwise it stays fully opaque, even though the
        // transition keeps ticking.
        Box(
            modifier = Modifier
                .size(7.dp)
                .alpha(if (running) pulseAlpha else 1f)
                .background(MaterialTheme.colorScheme.secondary, CircleShape),
        )
        // weight with fill = false lets long status text shrink and ellipsize first, keeping the
        // dot, timer and chevron visible. Short text takes only the width it needs.
        // The inner row absorbs the leftover width so the chevron stays pinned to the right edge.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = (agentName?.let { "$it: " } ?: "") + status,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The timer needs both a running turn and a known start. A finished turn shows no
            // elapsed time, even when its steps have start times.
            if (running && start != null) {
                ElapsedLabel(start)
            }
        }
        // The chevron sits outside the weighted row, so it keeps its width however long the status
        // is.
        Text(
            text = "⌃",
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

/**
 * Turns the wall clock into seconds to match start, so start must be in epoch seconds as a Double.
 */
@Composable
private fun ElapsedLabel(start: Double) {
    // Tick once a second while the strip is composed.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed by start, so a new earliest step restarts the loop. Leaving composition cancels the
    // loop along with the delay.
    LaunchedEffect(start) {
        while (true) {
            delay(1_000)
            // The first value comes from remember, so the label is correct on its first frame, and
            // the loop only refreshes it from then on.
            now.longValue = System.currentTimeMillis()
        }
    }
    // With start 100.0 and a clock of 105,500 ms, elapsed is 105.5 − 100.0 = 5.5 seconds, which
    // goes to formatSeconds.
    val elapsed = (now.longValue / 1000.0) - start
    Text(
        text = "· ${AgentStep.formatSeconds(elapsed)}",
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Bottom sheet listing every visible tool call the agent made. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentActivitySheet(
    agentName: String?,
    steps: List<AgentStep>,
    running: Boolean,
    onDismiss: () -> Unit,
) {
    // Filtered once per composition, and used for the count, the item count and the key lookup, so
    // all three agree.
    val visible = steps.filter { it.isVisible }
    // Holds the keys of expanded steps. It lasts across recompositions but starts empty each time
    // the sheet enters composition again.
    val expanded = remember { mutableStateOf<Set<String>>(emptySet()) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            // The agent name, or "Agent", is used only while running. The finished header never
            // shows the name.
            val header = if (running) {
                "${agentName ?: "Agent"} is working…"
            } else {
                "Agent finished"
            }
            Text(text = header, style = MaterialTheme.typography.titleMedium)
            // One visible step reads "Ran 1 tool call", and zero or many read "calls".
            Text(
                text = "Ran ${visible.size} tool ${if (visible.size == 1) "call" else "calls"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // The height cap makes long step lists scroll inside the sheet instead of stretching
            // it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .padding(vertical = 8.dp),
            ) {
                // Built once per list content pass from the same visible list and expanded state,
                // then invoked per index with the item scope.
                val item = AgentStepItem(visible, expanded)
                // Steps keep their item identity by key when the list changes. LazyColumn does not
                // accept two items with the same key.
                items(visible.size, key = { visible[it].key }) { item(this, it) }
            }
        }
    }
}

/** Inline approval card for an agent's pending action. Six
 *  renderings by (status, role):
 *  • pending + can resolve + multipleChoice → one button per option
 *  • pending + can resolve + binary → Approve / Decline
 *  • pending + (canAct but cannot resolve) → "Waiting for {requester} to respond"
 *  • pending + (!canAct) → "This request can't be answered here" (read-only)
 *  • expired → muted "Expired" chip
 *  • resolved → colored "✓ Approved" / "✕ Declined" chip */
@Composable
fun ActionConfirmationCard(
    meta: ActionMetadata,
    userId: String?,
    onResolve: suspend (pendingActionId: String, approved: Boolean, answer: String?) -> String?,
) {
    // Tied to this card's composition, so a resolve still in flight is cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Per-card state, reset whenever pendingActionId or status changes.
    val loading = remember(meta.pendingActionId, meta.status) { mutableStateOf(false) }
    // Records which multiple-choice option was tapped, so the spinner appears only on that button.
    val chosen = remember(meta.pendingActionId, meta.status) { mutableStateOf<String?>(null) }
    // Holds the message returned by onResolve. It is cleared when a new attempt starts or when the
    // id or status changes.
    val error = remember(meta.pendingActionId, meta.status) { mutableStateOf<String?>(null) }
    val cardShape = RoundedCornerShape(10.dp)

    Column(
        modifier = Modifier
            .padding(top = 6.dp)
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, shape = cardShape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape = cardShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null or blank summary is hidden, and the divider is still drawn.
        val summary = meta.summary?.takeIf { it.isNotBlank() }
        if (summary != null) {
            Text(text = summary, style = MaterialTheme.typography.bodyMedium)
        }

        HorizontalDivider()

        // Capability gate first: a read-only viewer gets a static label
        // instead of buttons it could not use.
        when {
            // The branches are tried in order. A pending action the viewer cannot act on stops
            // here, before the resolver check and before any buttons.
            meta.isPending && !meta.canAct -> {
                Text(
                    text = "This request can't be answered here.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Reached only when canAct is true, so this waiting text means someone else, as judged
            // by canResolve(userId), must answer.
            meta.isPending && !meta.canResolve(userId) -> {
                val name = meta.requestedByName
                Text(
                    text = "Waiting for ${name ?: "the requester"} to respond",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Only pending actions that this user can resolve reach the button branches.
            meta.isPending && meta.isMultipleChoice -> {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A null option list draws no buttons. Options ["Yes", "No"] are labelled "1.
                    // Yes" and "2. No".
                    for ((index, opt) in meta.responseOptions.orEmpty().withIndex()) {
                        OutlinedButton(
                            onClick = {
                                chosen.value = opt
                                resolve(
                                    meta, scope, loading, error, onResolve, chosen,
                                    ActionMetadata.approves(opt), opt,
                                )
                            },
                            enabled = !loading.value,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = "${index + 1}. $opt",
                                modifier = Modifier.weight(1f),
                            )
                            // Other options stay disabled without a spinner while one request is
                            // in flight.
                            if (loading.value && chosen.value == opt) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp),
                                    strokeWidth = 1.5.dp,
                                )
                            }
                        }
                    }
                }
            }
            meta.isPending -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The binary buttons send no answer, only approved true or false.
                    Button(
                        onClick = {
                            resolve(meta, scope, loading, error, onResolve, chosen, approved = true, answer = null)
                        },
                        enabled = !loading.value,
                    ) {
                        ApproveLabel()
                    }
                    OutlinedButton(
                        onClick = {
                            resolve(meta, scope, loading, error, onResolve, chosen, approved = false, answer = null)
                        },
                        enabled = !loading.value,
                    ) {
                        DeclineLabel()
                    }
                    // A single spinner serves both buttons, since chosen is not set in this
                    // branch.
                    if (loading.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    }
                }
            }
            // Only the exact status "expired" gets this chip.
            meta.status == "expired" -> {
                Text(
                    text = "Expired",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            else -> {
                // Any other non-pending status that is not "approved" renders as Declined.
                val approved = meta.status == "approved"
                Text(
                    text = if (approved) "✓ Approved" else "✕ Declined",
                    color = if (approved) ChatSemanticColors.ok else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // Shown under whichever rendering is active, including read-only ones.
        error.value?.let { msg ->
            Text(text = msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Runs one resolve attempt: onResolve returns null on success or an error message on failure. It
 * guards against double submission, clears the old error, and writes the result back into the
 * card's state.
 */
private fun resolve(
    metadata: ActionMetadata,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    onResolve: suspend (String, Boolean, String?) -> String?,
    chosen: MutableState<String?>,
    approved: Boolean,
    answer: String?,
) {
    // Skip the resolve when the pendingActionId isn't a well-formed UUID.
    val id = metadata.pendingActionId?.takeIf { it.isUuid() } ?: return
    // A second tap while a request is in flight is ignored, in addition to the disabled buttons.
    if (loading.value) return
    loading.value = true
    error.value = null
    // The suspend call runs in the card's scope, so the click handler returns at once.
    scope.launch {
        val err = onResolve(id, approved, answer)
        error.value = err
        // Loading is cleared on both success and failure, which enables the buttons again.
        loading.value = false
        // After a failure the chosen option is cleared, so no option stays marked. After success
        // it keeps its value until the id or status changes and recreates it.
        if (error.value != null) chosen.value = null
    }
}
