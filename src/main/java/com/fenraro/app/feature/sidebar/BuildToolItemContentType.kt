package com.fenraro.app.feature.sidebar

import com.fenraro.app.feature.registry.FeatureArea

internal class BuildToolItemContentType(
    private val contentType: (FeatureArea) -> Any?,
    private val items: List<FeatureArea>,
) : (Int) -> Any? {
    /**
     * Maps a list index to the caller's content type for that area; the index must be within
     * items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
