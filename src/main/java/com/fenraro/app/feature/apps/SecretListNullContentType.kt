package com.fenraro.app.feature.apps

// Default content type: no content type for any item.
object SecretListNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(
        value: Any?
    ): Nothing? = null
}
