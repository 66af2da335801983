package com.fenraro.app.feature.sidebar

internal object BuildToolNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no content type is set.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
