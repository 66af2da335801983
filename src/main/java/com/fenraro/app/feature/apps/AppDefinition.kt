/*
 * Models an app definition read from JSON and turns it into a catalog entry, taking each display
 * field from the definition, then its manifest, then a fixed fallback.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * One app definition. The optional manifest supplies presentation defaults when the
 * definition's own fields are missing.
 */
@Serializable
data class AppDefinition(
    val id: String? = null,
    val slug: String,
    val name: String? = null,
    val description: String? = null,
    val badge: String? = null,
    val icon: JsonElement? = null,
    val manifest: AppManifest? = null,
    val enabled: Boolean? = null,
    @SerialName("coming_soon") val comingSoon: Boolean? = null,
) {
    /**
     * Blank names are skipped as well as null, so name "" with manifest name "Notes" gives
     * "Notes"; if neither is set, the slug is used.
     */
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: manifest?.name?.takeIf { it.isNotBlank() } ?: slug

    /**
     * An empty description is kept here and does not fall back to the manifest.
     */
    val summary: String get() = description ?: manifest?.description ?: ""

    fun toCatalogEntry(): AppCatalogEntry = AppCatalogEntry(
        type = slug,
        name = displayName,
        description = summary,
        badge = badge ?: manifest?.badge ?: "Community",
        iconLetter = iconLetter(icon) ?: iconLetter(manifest?.icon) ?: displayName.take(1).uppercase(),
    )

    /**
     * Returns a letter only when the icon is a JSON object whose "letter" is a non-blank
     * primitive; arrays, plain primitives or a JSON null give null.
     */
    private fun iconLetter(icon: JsonElement?): String? =
        (icon as? JsonObject)?.get("letter")?.let { it as? JsonPrimitive }?.contentOrNull?.takeIf { it.isNotBlank() }

    @Serializable
    data class AppManifest(
        val name: String? = null,
        val description: String? = null,
        val badge: String? = null,
        val icon: JsonElement? = null,
    )
}
