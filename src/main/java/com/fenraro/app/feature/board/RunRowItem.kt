/*
 * Shows the agent run at an index; clicking it writes that run into viewingRun.
 */
package com.fenraro.app.feature.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 任务详情的 agent run 列表项：显示一行 run，点击时把它设为当前查看的 run。
 */
class RunRowItem(
    private val items: List<BoardTaskAgentRun>,
    private val viewingRun: MutableState<BoardTaskAgentRun?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The click lambda captures this row's own run, so each row selects itself.
        items[index].let { run -> AgentRunRow(run) { viewingRun.value = run } }
    }
}
