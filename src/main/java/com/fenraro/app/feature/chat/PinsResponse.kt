/*
 * Wraps pinned entries; a missing pins key decodes to an empty list.
 */
package com.fenraro.app.feature.chat

import kotlinx.serialization.Serializable

@Serializable
data class PinsResponse(val pins: List<PinnedEntry> = emptyList())
