package com.fenraro.app.feature.settings

/** Default content type for each item: none. */
object PasskeyNoContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type, so all rows can reuse one another's
     * compositions.
     */
    override fun invoke(item: Any?): Nothing? = null
}
