package com.fenraro.app.feature.settings

/** Maps an index to the content type of the item at that index. */
class PasskeyItemContentType(
    private val contentType: (PasskeyCredential) -> Any?,
    private val items: List<PasskeyCredential>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key mapper; whatever contentType returns decides which rows share
     * recycled compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
