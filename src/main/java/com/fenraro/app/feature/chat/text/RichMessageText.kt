/*
 * Turns a message string into Compose UI. The text is parsed into blocks, and each paragraph block
 * becomes an AnnotatedString whose styles and links are laid over character ranges. Code blocks go
 * to a bordered card with a copy action and syntax colors. Both toAnnotated and highlight append
 * the full plain text first and then style it by start/end offsets, so every offset they receive
 * must index into that same string. Taps on chips and channel mentions are passed out through the
 * one onOpenTarget callback. Theme colors are remember keys, so a theme change rebuilds the styled
 * text.
 */
package com.fenraro.app.feature.chat.text

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import kotlinx.coroutines.delay

/**
 * Renders message markdown: bold/italic/strike, inline and fenced code
 * (with a copy button and highlighting), links, headings, block quotes,
 * mentions — plus artifact chips.
 *
 * Markdown is parsed by [MessageMarkdown]. [onOpenTarget] makes chips and
 * channel mentions tappable.
 */
@Composable
fun RichMessageText(
    text: String,
    context: MessageMarkdown.Context,
    onOpenTarget: (ArtifactTarget) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Keyed on text and context, so parsing runs again only when one of them changes; other
    // recompositions reuse the same block list.
    val blocks = remember(text, context) { MessageMarkdown.parse(text, context) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Blocks keep the order parse returned them in, with 6dp between neighbours.
        for (block in blocks) {
            when (block) {
                is MessageBlock.Paragraph -> {
                    // onOpenTarget is not a key here, so the link listeners keep the callback that
                    // was captured when this string was last built for the same block and colors.
                    val annotated = remember(block, colors) {
                        block.rich.toAnnotated(colors, onOpenTarget)
                    }
                    Text(
                        text = annotated,
                        color = colors.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                is MessageBlock.Code -> CodeBlock(block.code, block.language)
            }
        }
    }
}

/** Maps a [RichText]'s emphasis spans + chip links onto an [AnnotatedString]. */
fun RichText.toAnnotated(
    colors: ColorScheme,
    onOpenTarget: (ArtifactTarget) -> Unit,
): AnnotatedString = buildAnnotatedString {
    // Appending the whole text once makes each span's start and end plain offsets into it.
    // Overlapping styles merge, so Bold on 0..5 plus Italic on 2..5 gives bold italic on 2..5.
    append(text)
    // Built once per call and shared by every Link span, giving URL links the secondary color with
    // an underline.
    val chipLinkStyles = TextLinkStyles(
        SpanStyle(color = colors.secondary, textDecoration = TextDecoration.Underline),
    )
    // Each span is applied on its own, whatever other spans it overlaps. Headings of level 1 or 2
    // get 1.2em and deeper levels get 1.05em.
    for (span in spans) {
        when (val kind = span.kind) {
            SpanKind.Bold -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), span.start, span.end)
            SpanKind.Italic -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), span.start, span.end)
            SpanKind.Strike -> addStyle(
                SpanStyle(textDecoration = TextDecoration.LineThrough), span.start, span.end,
            )
            SpanKind.Code -> addStyle(
                SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    background = colors.surfaceVariant,
                    fontSize = 0.92.em,
                ),
                span.start, span.end,
            )
            SpanKind.Mention -> addStyle(
                SpanStyle(color = colors.secondary, fontWeight = FontWeight.SemiBold),
                span.start, span.end,
            )
            SpanKind.Quote -> addStyle(
                SpanStyle(color = colors.onSurfaceVariant, fontStyle = FontStyle.Italic),
                span.start, span.end,
            )
            is SpanKind.Heading -> addStyle(
                SpanStyle(
                    fontWeight = FontWeight.Bold,
                    fontSize = if (kind.level <= 2) 1.2.em else 1.05.em,
                ),
                span.start, span.end,
            )
            is SpanKind.Link -> addLink(
                LinkAnnotation.Url(kind.url, styles = chipLinkStyles), span.start, span.end,
            )
            is SpanKind.ChannelMention -> {
                // The visible look comes from this style. The link below passes styles = null, so
                // it adds no styling of its own.
                addStyle(
                    SpanStyle(color = colors.secondary, fontWeight = FontWeight.SemiBold),
                    span.start, span.end,
                )
                // The tag carries the channel id. A tap builds a Channel target from the id
                // captured in this span.
                addLink(
                    LinkAnnotation.Clickable(
                        tag = "channel:${kind.channelId}",
                        styles = null,
                        linkInteractionListener = { onOpenTarget(ArtifactTarget.Channel(kind.channelId)) },
                    ),
                    span.start, span.end,
                )
            }
            is SpanKind.Chip -> {
                // Label lead followed by a muted detail; locked or pending chips are faded.
                val d = kind.display
                // A chip that is either locked or pending takes the muted surfaceVariant pair.
                // Only chips that are neither get the secondaryContainer colors.
                val faded = d.isLocked || d.isPending
                val bg = if (faded) colors.surfaceVariant else colors.secondaryContainer
                val fg = if (faded) colors.onSurfaceVariant else colors.onSecondaryContainer
                addStyle(
                    SpanStyle(background = bg, color = fg, fontWeight = FontWeight.Medium),
                    span.start, span.end,
                )
                // Struck-through lead when done.
                if (d.isDone) {
                    // The clamp keeps the strike inside the chip. With a span of 10..18 and
                    // labelLength 12, the raw end 22 becomes 18.
                    val leadEnd = (span.start + kind.labelLength).coerceAtMost(span.end)
                    addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), span.start, leadEnd)
                }
                // Muted detail after the label.
                val detailStart = (span.start + kind.labelLength).coerceAtMost(span.end)
                // When labelLength reaches the end of the span, detailStart equals span.end and no
                // detail style is added. For span 10..18 with labelLength 5, the detail is 15..18.
                if (detailStart < span.end) {
                    addStyle(
                        SpanStyle(color = colors.onSurfaceVariant, fontSize = 0.85.em),
                        detailStart, span.end,
                    )
                }
                // A chip with a null target is styled but not tappable. The tag uses span.start,
                // so each chip in one string gets a distinct tag.
                d.target?.let { target ->
                    addLink(
                        LinkAnnotation.Clickable(
                            tag = "chip:${span.start}",
                            styles = null,
                            linkInteractionListener = { onOpenTarget(target) },
                        ),
                        span.start, span.end,
                    )
                }
            }
        }
    }
}

/** A fenced code block: a labeled header bar with a copy button over monospace content. */
@Composable
fun CodeBlock(code: String, language: String) {
    val clipboard = LocalClipboardManager.current
    // Drives the header label. It is remembered per CodeBlock, so each block tracks its own copy
    // state.
    var copied by remember { mutableStateOf(false) }
    // The effect restarts whenever copied changes and resets it after 1500 ms. Tapping again while
    // it is already true does not change the key, so the first timer keeps running.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    val colors = MaterialTheme.colorScheme
    // Highlighting is redone only when the code, the language or the theme colors change.
    val highlighted = remember(code, language, colors) { highlight(code, language, colors) }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colors.outlineVariant, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        color = colors.surfaceVariant,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
            ) {
                // The language is shown lowercased as given, so an empty language leaves the label
                // empty.
                Text(
                    text = language.lowercase(),
                    color = colors.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The weighted Spacer takes the free width and pushes the copy label to the right
                // end of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (copied) "Copied!" else "Copy",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.clickable {
                        // The raw code is copied as an AnnotatedString with no spans, so none of
                        // the highlight colors reach the clipboard.
                        clipboard.setText(AnnotatedString(code))
                        copied = true
                    },
                )
            }
            HorizontalDivider(color = colors.outlineVariant)
            // horizontalScroll gives the text unbounded width, so long code lines scroll sideways
            // instead of wrapping.
            Text(
                text = highlighted,
                color = colors.onSurface,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}

/** Paints keyword/string/comment/number/function colors onto the code text. */
private fun highlight(code: String, language: String, colors: ColorScheme): AnnotatedString =
    buildAnnotatedString {
        append(code)
        // Token start and end are treated as offsets into code, which was appended unchanged just
        // above.
        for (token in SyntaxHighlighter.tokens(code, language)) {
            // Keywords and function names share the secondary color; only keywords are also made
            // semi-bold.
            val style = when (token.kind) {
                SyntaxHighlighter.Kind.KEYWORD -> SpanStyle(
                    color = colors.secondary, fontWeight = FontWeight.SemiBold,
                )
                SyntaxHighlighter.Kind.FUNCTION -> SpanStyle(color = colors.secondary)
                SyntaxHighlighter.Kind.STRING -> SpanStyle(color = colors.tertiary)
                SyntaxHighlighter.Kind.COMMENT -> SpanStyle(
                    color = colors.onSurfaceVariant, fontStyle = FontStyle.Italic,
                )
                SyntaxHighlighter.Kind.NUMBER -> SpanStyle(color = colors.error)
            }
            // If token ranges overlap, their styles merge on the shared characters the same way
            // paragraph spans do.
            addStyle(style, token.start, token.end)
        }
    }
