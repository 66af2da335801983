package com.fenraro.app.feature.apps

// Maps a lazy list index to the caller's key for the item at that index
class SecretFieldKeyAt(private val key: (AppSecretField) -> Any, private val items: List<AppSecretField>) : (Int) -> Any {
    /**
     * Index must be in range of items; the returned key should be unique per item for lazy list
     * state.
     */
    override fun invoke(index: Int): Any {
        // A stable key per field keeps that field's row state with it when the list reorders.
        return key(items[index])
    }
}
