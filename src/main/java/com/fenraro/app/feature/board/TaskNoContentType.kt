package com.fenraro.app.feature.board

/** Default content type for task items: none. */
object TaskNoContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all task items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
