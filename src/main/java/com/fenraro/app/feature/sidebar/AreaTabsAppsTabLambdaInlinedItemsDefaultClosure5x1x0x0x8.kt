package com.fenraro.app.feature.sidebar

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Draws one app row; the click handler is remembered per summary, env and context.
 */
class AreaTabsAppsTabLambdaInlinedItemsDefaultClosure5x1x0x0x8(
    private val items: List<HostedAppSummary>,
    private val env: SidebarEnv,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so items must match the count the list was built
        // with.
        val summary = items[index]
        AppRow(
            summary,
            remember(summary, env, context) {
                AreaTabsAppsTabClosure2x2x1x1x4x1x1(summary, env, context)
            },
        )
    }
}
