package com.fenraro.app.feature.chat.agent

// Default per-item value for the files list: every item maps to null.
object FilesContentNoKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item leaves the list to fall back to its own default keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
