package com.fenraro.app.feature.sidebar

// Maps an item index to the key of the item at that index
@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
class PublicChannelItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items; key sees the item, not the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
