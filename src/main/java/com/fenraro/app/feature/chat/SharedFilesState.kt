package com.fenraro.app.feature.chat

import com.fenraro.app.feature.chat.media.NzeroFile

/**
 * The shared-files gallery's state. Paged; can be reloaded with a different
 * type.
 */
data class SharedFilesState(
    val files: List<NzeroFile> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val hasMore: Boolean = true,
    val type: String = "",
)
