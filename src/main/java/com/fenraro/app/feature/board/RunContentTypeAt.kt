package com.fenraro.app.feature.board

/** 按位置取 agent run 列表项的 contentType。 */
class RunContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the result may be null when contentType returns null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
