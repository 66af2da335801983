package com.fenraro.app.feature.huddle

/** Default grid content type: every item shares `null`. */
object HuddleStageGalleryLambdaInlinedItemsDefaultClosure0x0x0x1 : (Any?) -> Any? {

    /**
     * Returns null for any item, so all cells share one content type.
     */
    override fun invoke(item: Any?): Any? = null

}
