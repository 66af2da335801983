package com.fenraro.app.feature.apps

// Default content type: every item shares the same (null) type
object SecretFieldNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows can share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? {
        // The item is ignored, so the result never varies.
        return null
    }
}
