package com.fenraro.app.feature.intents

/** Maps a picker row index to the content type of the target at that position. */
class TargetContentTypeAt(
    private val contentType: (ActionTarget) -> Any?,
    private val items: List<ActionTarget>,
) : (Int) -> Any? {
    /**
     * Same list and bounds as the key mapping, so index and content type always refer to the same
     * target.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
