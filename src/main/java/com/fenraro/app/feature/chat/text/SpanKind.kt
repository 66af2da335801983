package com.fenraro.app.feature.chat.text

/**
 * Span styles; the data objects carry no payload, while Heading, Link, ChannelMention and Chip
 * carry per-span data.
 */
sealed interface SpanKind {
    data object Bold : SpanKind
    data object Italic : SpanKind
    data object Strike : SpanKind
    data object Code : SpanKind
    data object Quote : SpanKind
    /**
     * Level is stored as given, with no range check.
     */
    data class Heading(val level: Int) : SpanKind
    data class Link(val url: String) : SpanKind
    /** A user mention. */
    data object Mention : SpanKind
    /** A channel mention, identified by [channelId]. */
    data class ChannelMention(val channelId: String) : SpanKind
    /** An inline chip showing [display]; [labelLength] is the length of its label run. */
    data class Chip(val display: N0ArtifactLinks.Display, val labelLength: Int) : SpanKind
}
