package com.fenraro.app.feature.sidebar

// Maps an item index to the content type of the item at that index
@Suppress("RedundantSamConstructor", "RedundantSamLikeConstructor", "KotlinRedundantDiagnosticSuppress", "OverrideOnly")
class GuestItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items; the content type is derived from the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
