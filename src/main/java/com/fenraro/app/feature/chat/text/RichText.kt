package com.fenraro.app.feature.chat.text

/** Compose-free rich-text model: plain [text] plus the styled [spans] over it. */
data class RichText(val text: String, val spans: List<Span>)
