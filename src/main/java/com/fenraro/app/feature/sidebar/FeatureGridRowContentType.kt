/*
 * Turns a per-row content-type function into one taking a row index, by first looking up that row
 * in items.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.feature.registry.FeatureArea

class FeatureGridRowContentType(
    private val contentType: (List<FeatureArea>) -> Any?,
    private val items: List<List<FeatureArea>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
