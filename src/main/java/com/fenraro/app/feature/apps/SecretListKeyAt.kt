package com.fenraro.app.feature.apps

// Resolves the list key from the item at the given index.
class SecretListKeyAt(
    private val key: (AppSecretField) -> Any,
    private val items: List<AppSecretField>
) : (Int) -> Any {
    /**
     * Keys come from the field itself, so an index outside the list throws.
     */
    override fun invoke(
        index: Int
    ): Any = key(
        items[index]
    )
}
