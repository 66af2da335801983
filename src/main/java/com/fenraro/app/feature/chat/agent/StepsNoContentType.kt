package com.fenraro.app.feature.chat.agent

// Default content type for list items: none.
object StepsNoContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
