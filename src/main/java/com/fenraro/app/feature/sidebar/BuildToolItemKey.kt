package com.fenraro.app.feature.sidebar

import com.fenraro.app.feature.registry.FeatureArea

internal class BuildToolItemKey(
    private val key: (FeatureArea) -> Any,
    private val items: List<FeatureArea>,
) : (Int) -> Any {
    /**
     * Maps a list index to the caller's key for that area; the index must be within items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
