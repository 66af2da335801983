package com.fenraro.app.feature.later

import kotlinx.serialization.Serializable

/** A page of saved items. */
@Serializable
data class SavedItemsPage(
    val data: List<SavedItem>,
)
