/*
 * Plain value record for one catalog entry, with no serialization annotations.
 */
package com.fenraro.app.feature.apps

data class AppCatalogEntry(
    val type: String,
    val name: String,
    val description: String,
    val badge: String,
    val iconLetter: String,
)
