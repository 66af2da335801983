package com.fenraro.app.feature.huddle

/** Default grid content type: every item shares `null`. */
object GalleryNoContentType : (Any?) -> Any? {

    /**
     * Returns null for any item, so all cells share one content type.
     */
    override fun invoke(item: Any?): Any? = null

}
