/*
 * Tracks one file card's download: idle, in progress, or failed with a message.
 */
package com.fenraro.app.feature.chat.media

sealed interface DownloadState {

    data object Idle : DownloadState

    data object Running : DownloadState

    data class Failed(val message: String) : DownloadState
}
