/*
 * Serializable response mapping string keys to resolved task entries.
 */
package com.fenraro.app.feature.chat.text

import kotlinx.serialization.Serializable

/**
 * An absent results field decodes as an empty map.
 */
@Serializable data class TaskResolveResponse(val results: Map<String, TaskResolveEntry> = emptyMap())
