/*
 * Compose effect cleanup that releases whatever MediaPlayer the shared state holds.
 */
package com.fenraro.app.feature.chat.media

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ReleasePlayerOnDispose(
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
        // Readers of the state then see null rather than a released player.
        playerState.value = null
    }
}
