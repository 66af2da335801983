package com.fenraro.app.feature.apps

// Maps a lazy list index to the caller's content type for the item at that index
class SecretFieldContentTypeAt(private val contentType: (AppSecretField) -> Any?, private val items: List<AppSecretField>) : (Int) -> Any? {
    /**
     * Delegates to the caller's content type; items with equal types share composition slots.
     */
    override fun invoke(index: Int): Any? {
        // Throws for an index outside items. The type depends only on the field, not on its
        // position.
        return contentType(items[index])
    }
}
