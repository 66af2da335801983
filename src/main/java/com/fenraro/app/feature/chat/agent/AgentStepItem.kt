/*
 * Renders one step of an agent's work as a row in a lazy list, drawing the step at a given index
 * from the shared step list. A status mark, the tool name, the description and the elapsed time
 * share the top row. The step's output sits below that row and appears only while its key is in
 * the shared expanded set. That set is a Compose MutableState, so changing it recomposes every
 * item that reads it, and all items built with the same state share one expansion record.
 */
package com.fenraro.app.feature.chat.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.fenraro.app.feature.chat.ChatSemanticColors

// MARK: - 작업 단계 목록

/**
 * 작업 단계 한 항목.
 * - 상태 표시: 진행 중(스피너) / 완료(✓) / 실패(✕) / 그 외(•)
 * - 도구명(monospaced) + 설명 + 소요시간
 * - 출력이 있으면 탭하여 펼침/접힘, 펼친 상태에서만 출력 표시
 */
class AgentStepItem(
    private val items: List<AgentStep>,
    private val expanded: MutableState<Set<String>>,
) {
    /**
     * Call this once per list index. The index must be within the item list, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Null and empty output are treated the same, so such a step is not clickable and cannot
        // be expanded by tapping.
        val hasOutput = !item.output.isNullOrEmpty()
        // The click handler is kept across recompositions and rebuilt only when the step value
        // changes, so it always refers to the current step.
        val onClick = remember(item) { ToggleStepExpanded(item, expanded) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = hasOutput, onClick = onClick)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The branches are checked in order, so a step flagged as both in progress and
                // done shows the spinner, and a step with no flag set falls back to the bullet.
                when {
                    item.isInProgress -> CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        strokeWidth = 1.5.dp,
                    )
                    item.isDone -> Text(
                        text = "\u2713",
                        color = ChatSemanticColors.ok,
                    )
                    item.isError -> Text(
                        text = "\u2715",
                        color = MaterialTheme.colorScheme.error,
                    )
                    else -> Text(
                        text = "\u2022",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The weight makes this column take all the width left over, which pushes the
                // duration text to the row's far end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val tool = item.tool
                    if (!tool.isNullOrEmpty()) {
                        Text(
                            text = tool,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    Text(
                        text = item.description,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                val started = item.startedAt
                val finished = item.finishedAt
                // The duration shows only when both timestamps are present. For example, a start
                // of 10 and a finish of 12.5 pass 2.5 to the formatter.
                if (started != null && finished != null) {
                    Text(
                        text = AgentStep.formatSeconds(finished - started),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // Reading the state's value here ties this item's recomposition to changes in the
            // expanded set.
            if (item.key in expanded.value) {
                // The outer padding indents the box, and the inner padding spaces the text inside
                // the background. A null output still shows an empty box if the key is expanded.
                Text(
                    text = item.output ?: "",
                    modifier = Modifier
                        .padding(start = 20.dp, top = 4.dp)
                        .background(
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            shape = RoundedCornerShape(6.dp),
                        )
                        .padding(8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        // The divider follows every item, including the last one.
        HorizontalDivider()
    }
}
