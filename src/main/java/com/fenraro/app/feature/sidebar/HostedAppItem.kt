/*
 * Draws the hosted app at a lazy-list index as an AppRow. The row gets a remembered OpenHostedApp
 * action built from that summary, the sidebar environment and the Android context, and the action
 * is rebuilt only when one of those three changes.
 */
package com.fenraro.app.feature.sidebar

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class HostedAppItem(
    private val items: List<HostedAppSummary>,
    private val env: SidebarEnv,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val summary = items[index]
        AppRow(
            summary,
            remember(summary, env, context) {
                OpenHostedApp(summary, env, context)
            },
        )
    }
}
