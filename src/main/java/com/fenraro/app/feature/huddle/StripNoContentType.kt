package com.fenraro.app.feature.huddle

/** Default strip content type: every item shares `null`. */
object StripNoContentType : (Any?) -> Any? {

    /**
     * Returns null for any item, so all strip entries share one content type.
     */
    override fun invoke(item: Any?): Any? = null

}
