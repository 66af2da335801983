package com.fenraro.app.feature.intents

/**
 * A normalized entity the user picked for an action: an id, a title and an
 * optional subtitle.
 */
data class ActionTarget(
    val id: String,
    val title: String,
    val subtitle: String? = null,
)
