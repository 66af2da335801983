package com.fenraro.app.feature.chat.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.sidebar.ConversationRef

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SearchSearchScreenLambdaInlinedItemsDefaultClosure7x0x1x0x4(
    private val items: List<QuickSearchItem>,
    private val scope: CoroutineScope,
    private val context: FeatureContext,
    private val viewModel: SearchViewModel,
    private val wid: String,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        @Suppress("NAME_SHADOWING")
        var changed = changed
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // If neither bit in 6 is set, record whether scope changed: 4 for changed, 2 for same.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Bits in 48 do the same for index: 32 for changed, 16 for same.
        if ((changed and 48) == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when the masked flags equal exactly 146, that is scope and index
        // both marked unchanged plus bit 128.
        if (composer.shouldExecute(
                (changed and 147) != 146,
                changed and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws if index is outside items; the list must not shrink between sizing and
            // drawing.
            val it = items[index]
            composer.startReplaceGroup(-366324300)
            sourceInformation(composer, "C*270@12484L693,270@12469L708:Search.kt#bc6vjo")
            @Suppress("UNCHECKED_CAST")
            val open = run {
                sourceInformationMarkerStart(composer, -11816448, "CC(remember):Search.kt#9igjgp")
                // The remembered click handler is rebuilt whenever any captured value changes, so
                // it never uses a stale item, context or workspace id.
                val invalid = composer.changedInstance(this.scope) or
                    composer.changed(it) or
                    composer.changedInstance(context) or
                    composer.changedInstance(viewModel) or
                    composer.changed(wid)
                val value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    val value = fun() {
                        // Opening runs in a coroutine because the conversation lookup and DM
                        // creation are suspending work.
                        this.scope.launch {
                            // Item types other than these four do nothing when tapped.
                            when (it.type) {
                                "dm", "channel" -> {
                                    // A title equal to "Conversation" marks an unknown
                                    // conversation and is replaced by the item's name.
                                    val ref = viewModel.conversationRef(it.id, context.user.id)
                                    // Unknown conversations get the item's own name as title
                                    context.openConversation(
                                        if (ref.title == "Conversation")
                                            ref.copy(title = it.name, isDM = it.type == "dm")
                                        else
                                            ref
                                    )
                                }
                                "user", "agent" -> viewModel.openDM(wid, it.id)?.let { dm ->
                                    context.openConversation(
                                        ConversationRef(
                                            id = dm.id,
                                            title = dm.title(context.user.id).ifBlank { it.name },
                                            isDM = true
                                        )
                                    )
                                }
                            }
                        }
                    }
                    composer.updateRememberedValue(value)
                    value
                } else {
                    value
                }
            } as () -> Unit
            sourceInformationMarkerEnd(composer)
            QuickRow(it, open, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
