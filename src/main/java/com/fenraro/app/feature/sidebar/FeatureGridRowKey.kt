/*
 * Turns a per-row key function into an index-based one by passing items[index] to it.
 */
package com.fenraro.app.feature.sidebar

import com.fenraro.app.feature.registry.FeatureArea

class FeatureGridRowKey(
    private val key: (List<FeatureArea>) -> Any,
    private val items: List<List<FeatureArea>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
