package com.fenraro.app.feature.chat.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Lambdas composables estáticas de la pantalla de voz. */
object VoiceChatComposables {
    // Etiqueta del botón para terminar la llamada
    internal val endCallLabel: @Composable RowScope.() -> Unit = {
        Text(text = "End")
    }
}
