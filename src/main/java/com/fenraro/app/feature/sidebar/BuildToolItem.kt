package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenraro.app.feature.registry.FeatureArea

internal class BuildToolItem(
    private val items: List<FeatureArea>,
    private val env: SidebarEnv,
) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        val area = items[i]
        val glyph = area.glyph
        val title = area.title
        // Keyed on env and area so the click opens the area currently shown in this slot.
        val onClick = remember(env, area) { { env.onOpenFeature(area) } }
        ChannelRow(
            icon = glyph,
            name = title,
            unread = 0,
            onClick = onClick,
        )
    }
}
