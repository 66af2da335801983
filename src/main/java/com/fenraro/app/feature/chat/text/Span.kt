/*
 * Marks one range of a text, from start to end, with a single SpanKind.
 */
package com.fenraro.app.feature.chat.text

data class Span(val start: Int, val end: Int, val kind: SpanKind)
