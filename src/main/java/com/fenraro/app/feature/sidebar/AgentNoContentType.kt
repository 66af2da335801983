package com.fenraro.app.feature.sidebar

// Default content type for every item: none.
object AgentNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
