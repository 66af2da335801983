package com.fenraro.app.feature.chat.text

/**
 * A renderable unit from splitting a message into prose and fenced code.
 */
sealed interface MessageBlock {
    data class Paragraph(val rich: RichText) : MessageBlock
    /**
     * language is non-null; callers pass a string, possibly empty, when the fence names none.
     */
    data class Code(val language: String, val code: String) : MessageBlock
}
