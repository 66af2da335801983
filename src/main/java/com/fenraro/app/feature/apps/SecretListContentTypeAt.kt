package com.fenraro.app.feature.apps

// Resolves the content type from the item at the given index.
class SecretListContentTypeAt(
    private val contentType: (AppSecretField) -> Any?,
    private val items: List<AppSecretField>
) : (Int) -> Any? {
    /**
     * The content type is chosen from the field, not from its position.
     */
    override fun invoke(
        index: Int
    ): Any? = contentType(
        items[index]
    )
}
