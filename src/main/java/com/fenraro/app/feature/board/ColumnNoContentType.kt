package com.fenraro.app.feature.board

/** Default content type for column items: none. */
object ColumnNoContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all column items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        // Same as passing no contentType: every item can reuse any other's composition.
        return null
    }
}
