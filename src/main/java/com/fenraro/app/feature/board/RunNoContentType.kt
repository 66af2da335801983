package com.fenraro.app.feature.board

/** agent run 列表项的默认 contentType：恒为 null。 */
object RunNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all agent run rows one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
