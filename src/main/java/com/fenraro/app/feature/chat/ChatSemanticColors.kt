package com.fenraro.app.feature.chat

import androidx.compose.ui.graphics.Color

/** Colors with a fixed meaning in the conversation, independent of the theme. */
object ChatSemanticColors {
    /** Success: finished steps, approved actions. */
    val ok = Color(0xFF2E9D57)
}
