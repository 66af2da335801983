/*
 * Turns chat message text into rendered blocks. Fenced code becomes code blocks, and every other
 * non-blank stretch becomes a paragraph of plain text with styled spans. parse first checks a
 * shared, access-ordered cache keyed by the text and the relevant parts of the context; on a miss
 * it runs computeBlocks, which calls segments and then paragraph. paragraph handles heading,
 * bullet and quote markers per line, passes each line body to inline for chips, links, code,
 * emphasis and mentions, then runs detectLinks over the joined text for bare URLs. Span offsets
 * always index into the text of the RichText that holds them.
 */
package com.fenraro.app.feature.chat.text

import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object MessageMarkdown {

    /**
     * Lookup data for rendering. channels feeds channel mentions and chip display, memberNames
     * feeds multi-word mention matching, and taskStates is looked up by a lowercased task id taken
     * from each task artifact path.
     */
    data class Context(
        val channels: List<ChannelLabel> = emptyList(),
        val memberNames: List<String> = emptyList(),
        val taskStates: Map<String, TaskLinkState> = emptyMap()
    )

    // A pending rewrite of text[start, end) produced by one of the inline rules.
    private data class Replacement(
        val start: Int,
        val end: Int,
        val build: () -> RichText,
        val kind: SpanKind?
    )

    /**
     * Access-ordered map (third constructor argument true), so each get moves an entry to the end,
     * and removeEldestEntry drops the least recently used entry once the map holds more than 1500
     * entries.
     */
    private val cache =
        object : LinkedHashMap<String, List<MessageBlock>>(256, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<MessageBlock>>?) =
                size > 1500
        }

    /**
     * Only the lookup and the store are locked; computation runs outside the lock, so two callers
     * with the same key may both compute, and the later store replaces the earlier one.
     */
    fun parse(text: String, context: Context = Context()): List<MessageBlock> {
        val key = cacheKey(text, context)
        synchronized(cache) { cache[key] }?.let { return it }
        return computeBlocks(text, context).also { synchronized(cache) { cache[key] = it } }
    }

    // The key only includes the parts of the context that can change the output for this text.
    private fun cacheKey(text: String, context: Context): String {
        val key = StringBuilder(text)
        // Channels only matter when the text has a '#', and member names only when it has an '@'.
        // The control characters separate these sections from the message text.
        if ('#' in text && context.channels.isNotEmpty()) {
            key.append('\u0001').append(context.channels.joinToString(",") { "${it.id}=${it.name}" })
        }
        if ('@' in text && context.memberNames.isNotEmpty()) {
            key.append('\u0002').append(context.memberNames.hashCode())
        }
        // Each task id is paired with its current state (or "null"), so a state change for a task
        // in this text yields a new key and a fresh render.
        val tasks = N0ArtifactLinks.taskIds(text)
        if (tasks.isNotEmpty()) {
            key.append('\u0003')
                .append(tasks.joinToString(",") { "$it=${context.taskStates[it]}" })
        }
        return key.toString()
    }

    /**
     * Returns the raw text between fenced code blocks, untrimmed and including blank pieces, for
     * callers that want prose only.
     */
    fun proseSegments(text: String): List<String> =
        segments(text).mapNotNull { if (it is Segment.Text) it.text else null }

    private sealed interface Segment {
        data class Text(val text: String) : Segment
        data class Code(val lang: String, val code: String) : Segment
    }

    /**
     * paragraph renders any text longer than this as plain text with no spans.
     */
    const val MAX_MARKDOWN_LENGTH = 15_000
    /**
     * Body of a character class (letters, digits, underscore); it is always placed inside
     * brackets.
     */
    private const val W = "\\p{L}\\p{N}_"

    /**
     * Group 2 is the language tag and group 3 the body, matched lazily up to the next fence. An
     * unclosed fence never matches, so it stays as prose.
     */
    private val codeBlockSplit = Regex("(```)([\\w+#.-]*)[ \\t]*\\n?([\\s\\S]*?)```")

    private val inlineCode = Regex("`([^`\\n]+)`")
    private val boldStar = Regex("\\*\\*(?=\\S)(.+?)(?<=\\S)\\*\\*")
    /**
     * The word-character lookarounds keep names like snake__case from being emboldened; the
     * single-underscore italic rule applies the same guard.
     */
    private val boldUnder = Regex("(?<![$W])__(?=\\S)(.+?)(?<=\\S)__(?![$W])")
    private val strike = Regex("~~(?=\\S)(.+?)(?<=\\S)~~")
    private val italicUnder = Regex("(?<![$W])_(?=[^\\s_])(.+?)(?<=[^\\s_])_(?![$W])")
    /**
     * Rejects a star next to another star, so the halves of a ** pair are never read as italic
     * markers.
     */
    private val italicStar = Regex("(?<![*$W])\\*(?=[^\\s*])(.+?)(?<=[^\\s*])\\*(?![*$W])")

    /**
     * Label is 1–300 characters with no brackets or newline. The target must be http(s) and stops
     * at whitespace or ')'.
     */
    private val mdLink = Regex("""\[([^\[\]\n]{1,300})\]\((https?://[^\s)]+)\)""")
    /**
     * A slug is one word character followed by up to 79 word characters or hyphens.
     */
    private val channelMention = Regex("#([$W][$W-]{0,79})")
    private val wordMention = Regex("@[$W.-]+")
    private val url = Regex("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+")

    private val heading = Regex("^(#{1,6})\\s+(.+)$")
    private val bullet = Regex("^(\\s*)[-*+•]\\s+(.*)$")
    private val quote = Regex("^>\\s?(.*)$")

    /**
     * Group 1 captures a dotted host with a TLD of at least two letters, allowing an optional
     * scheme and an optional port, path, query or fragment.
     */
    private val hostLike = Regex("""(?i)^(?:https?://)?((?:[a-z0-9-]+\.)+[a-z]{2,})(?:[:/?#]\S*)?$""")

    private fun computeBlocks(text: String, context: Context): List<MessageBlock> {
        val segments = segments(text)
        // A lone segment keeps its leading whitespace and loses only trailing whitespace. Between
        // code blocks, only surrounding newlines are removed, and blank segments are dropped.
        val onlyBlock = segments.size == 1
        return segments.mapNotNull { segment ->
            when (segment) {
                is Segment.Code -> MessageBlock.Code(segment.lang, segment.code)
                is Segment.Text -> {
                    val raw = if (onlyBlock) segment.text.trimEnd() else segment.text.trim('\n')
                    if (raw.isBlank()) null
                    else MessageBlock.Paragraph(paragraph(raw, context))
                }
            }
        }
    }

    private fun segments(text: String): List<Segment> {
        val ranges = codeBlockSplit.findAll(text).toList()
        // Example: "a```kt\nx\n```b" yields Text("a"), Code("kt", "x"), Text("b").
        if (ranges.isEmpty()) return listOf(Segment.Text(text))
        val result = mutableListOf<Segment>()
        var cursor = 0
        for (match in ranges) {
            if (match.range.first > cursor)
                result += Segment.Text(text.substring(cursor, match.range.first))
            val lang = match.groupValues[2]
            val code = match.groupValues[3].trim('\n')
            result += Segment.Code(lang, code)
            // Matches come back in order and do not overlap, so the cursor only moves forward.
            cursor = match.range.last + 1
        }
        if (cursor < text.length) result += Segment.Text(text.substring(cursor))
        return result
    }

    fun paragraph(text: String, context: Context = Context()): RichText {
        // This check applies per text segment, so a long message is only left plain where one
        // paragraph exceeds the limit.
        if (text.length > MAX_MARKDOWN_LENGTH) return RichText(text, emptyList())

        val out = StringBuilder()
        val spans = mutableListOf<Span>()
        for ((index, rawLine) in text.split('\n').withIndex()) {
            if (index > 0) out.append('\n')
            val lineStart = out.length
            var lineText = rawLine
            var lineKind: SpanKind? = null
            val marks = StringBuilder()
            // At most one line rule applies, tried in the order heading, bullet, quote. A bullet
            // gets no span, only its indentation plus "• ". Heading level is the number of '#'
            // characters, so "## Hi" gives Heading(2) over "Hi".
            heading.matchEntire(rawLine)?.let {
                lineKind = SpanKind.Heading(it.groupValues[1].length)
                lineText = it.groupValues[2]
            } ?: bullet.matchEntire(rawLine)?.let {
                marks.append(it.groupValues[1] + "• ")
                lineText = it.groupValues[2]
            } ?: quote.matchEntire(rawLine)?.let {
                // The quote span begins at lineStart, so it covers the "│ " mark as well as the
                // body.
                lineKind = SpanKind.Quote
                lineText = it.groupValues[1]
                marks.append("│ ")
            }
            out.append(marks)
            val body = inline(lineText, context, depth = 0)
            val bodyStart = out.length
            out.append(body.text)
            body.spans.forEach {
                spans += it.copy(start = it.start + bodyStart, end = it.end + bodyStart)
            }
            lineKind?.let {
                // Skips empty lines so no zero-length span is produced.
                if (out.length > lineStart) spans += Span(lineStart, out.length, it)
            }
        }
        val merged = out.toString()
        // detectLinks runs on the joined text so that bare URLs can be checked against the spans
        // already made.
        return RichText(merged, spans + detectLinks(merged, spans))
    }

    private fun inline(text: String, context: Context, depth: Int): RichText {
        if (text.isEmpty()) return RichText("", emptyList())

        val repls = mutableListOf<Replacement>()
        // Ranges already claimed by chips, links and code, which later rules must not touch.
        val protectedRanges = ArrayList<IntRange>()

        fun isProtected(range: IntRange) =
            protectedRanges.any { it.first <= range.last && range.first <= it.last }

        // Artifact tokens are handled first and claim their ranges, so no later rule can reach
        // inside a chip.
        for (token in N0ArtifactLinks.tokens(text)) {
            val kind = token.kind as? N0ArtifactLinks.Kind.Artifact ?: continue
            val state = if (kind.type == "task") {
                context.taskStates[N0ArtifactLinks.parseTaskPath(kind.path).second.lowercase()]
            } else null
            val display = N0ArtifactLinks.display(
                kind.type,
                kind.path,
                kind.authorLabel,
                state,
                context.channels
            )
            val terminal = if (display.isLocked) "🔒 " else ""
            var label = "" + terminal + display.label + ""
            // Chip length is measured before the optional suffix, so the chip styling can stop
            // before the suffix text.
            val chipLength = label.length
            display.suffix?.let { label = label + it + "" }
            repls += Replacement(
                token.start,
                token.end,
                { RichText(label, emptyList()) },
                SpanKind.Chip(display, chipLength)
            )
            protectedRanges += token.start until token.end
        }

        for (match in mdLink.findAll(text)) {
            if (isProtected(match.range)) continue
            val label = match.groupValues[1]
            val target = match.groupValues[2]
            // When the label shows a different host than the target, the target URL itself is
            // displayed in place of the label. Otherwise the label is rendered recursively one
            // level deeper.
            val build =
                if (labelSpoofsHost(label, target)) ({ RichText(target, emptyList()) })
                else ({ inline(label, context, depth + 1) })
            repls += Replacement(
                match.range.first,
                match.range.last + 1,
                build,
                SpanKind.Link(target)
            )
            protectedRanges += match.range
        }
        for (match in inlineCode.findAll(text)) {
            if (isProtected(match.range)) continue
            val content = match.groupValues[1]
            repls +=
                Replacement(
                    match.range.first,
                    match.range.last + 1,
                    { RichText(content, emptyList()) },
                    SpanKind.Code
                )
            protectedRanges += match.range
        }
        // Beyond depth 4, emphasis markers stay literal, while links, code and mentions are still
        // parsed.
        if (depth < 4) {
            for ((regex, kind) in listOf(
                boldStar to SpanKind.Bold,
                boldUnder to SpanKind.Bold,
                strike to SpanKind.Strike,
                italicUnder to SpanKind.Italic,
                italicStar to SpanKind.Italic
            )) {
                for (match in regex.findAll(text)) {
                    // Emphasis checks the protected ranges but does not add to them. Bold around
                    // inline code, as in "**see `x`**", overlaps the code range and is dropped;
                    // overlaps between emphasis matches are settled later by the start/end sort.
                    if (isProtected(match.range)) continue
                    val inner = match.groupValues[1]
                    repls +=
                        Replacement(
                            match.range.first,
                            match.range.last + 1,
                            { inline(inner, context, depth + 1) },
                            kind
                        )
                }
            }
        }
        // Longest names first so that a longer member name wins over its prefix.
        val mentionNames by
        lazy(LazyThreadSafetyMode.NONE) {
            context.memberNames.filter { it.isNotBlank() }.sortedByDescending { it.length }
        }
        var at = text.indexOf('@')
        while (at >= 0) {
            val atBoundary = at == 0 || text[at - 1].isWhitespace() || text[at - 1] == '('
            if (atBoundary) {
                val bodyStart = at + 1
                val known =
                    mentionNames.firstOrNull { name ->
                        text.regionMatches(bodyStart, name, 0, name.length, ignoreCase = true) &&
                            (bodyStart + name.length == text.length ||
                                !text[bodyStart + name.length].isLetterOrDigit())
                    }
                val end =
                    if (known != null) bodyStart + known.length
                    else {
                        // Fallback for names not in context: match word characters, dots and
                        // hyphens from the '@', then strip trailing dots, so "@bob." becomes
                        // "@bob".
                        val match = wordMention.matchAt(text, at)
                        match?.let {
                            var trimmed = it.range.last + 1
                            while (trimmed > bodyStart && text[trimmed - 1] == '.') trimmed--
                            trimmed
                        }
                    }
                // Requires at least one character after '@', so a bare "@" is left alone.
                if (end != null && end > bodyStart) {
                    if (!isProtected(at until end)) {
                        val label = text.substring(at, end)
                        repls += Replacement(at, end, { RichText(label, emptyList()) }, SpanKind.Mention)
                    }
                }
            }
            at = text.indexOf('@', at + 1)
        }
        if (context.channels.isNotEmpty() && text.contains('#')) {
            for (match in channelMention.findAll(text)) {
                val start = match.range.first
                if (isProtected(match.range)) continue
                // Skips a '#' preceded by a letter, digit or '/', as in "a#b" or a URL fragment.
                if (start > 0 && (text[start - 1].isLetterOrDigit() || text[start - 1] == '/')) continue
                val slug = match.groupValues[1].lowercase()
                val channel =
                    context.channels.firstOrNull {
                        // Matches on name or slug, ignoring case. The output always uses the
                        // channel's own name, so "#General" for a channel named "general" renders
                        // as "#general".
                        it.name.lowercase() == slug || it.slug?.lowercase() == slug
                    }
                        ?: continue
                repls +=
                    Replacement(
                        start,
                        match.range.last + 1,
                        { RichText("#${channel.name}", emptyList()) },
                        SpanKind.ChannelMention(channel.id)
                    )
            }
        }

        // Earliest start wins; on equal starts the longer replacement wins.
        val accepted = mutableListOf<Replacement>()
        // Example: a link at 0–20 and bold at 5–9 both survive collection; the link is accepted
        // first and the bold is rejected as overlapping.
        for (candidate in repls.sortedWith(compareBy({ it.start }, { -it.end }))) {
            val overlaps = accepted.any { it.start < candidate.end && candidate.start < it.end }
            if (!overlaps) accepted += candidate
        }
        if (accepted.isEmpty()) return RichText(text, emptyList())

        val out = StringBuilder()
        val spans = mutableListOf<Span>()
        var cursor = 0
        for (repl in accepted) {
            // Unreplaced text is copied verbatim. Nested spans from build are shifted by base, and
            // the replacement's own span covers its whole output when that output is non-empty.
            if (cursor < repl.start) out.append(text, cursor, repl.start)
            val replacement = repl.build()
            val base = out.length
            out.append(replacement.text)
            replacement.spans.forEach { spans += it.copy(start = it.start + base, end = it.end + base) }
            repl.kind?.let {
                if (out.length > base) spans += Span(base, out.length, it)
            }
            cursor = repl.end
        }
        if (cursor < text.length) out.append(text, cursor, text.length)
        return RichText(out.toString(), spans)
    }

    // True when the label reads like a host or URL that differs from where the link actually goes.
    fun labelSpoofsHost(label: String, target: String): Boolean {
        val l = label.trim().trim('<', '>')
        val targetHost = target.toHttpUrlOrNullSafe()?.lowercase()?.removePrefix("www.")
        if ('@' in l && l.none { it.isWhitespace() } && '.' in l) {
            val asUrl = if ("://" !in l) "https://$l" else l
            val endpoint = asUrl.toHttpUrlOrNull()
            if (endpoint != null && (endpoint.username.isNotEmpty() || endpoint.password.isNotEmpty())) return true
            if (endpoint != null && "://" in l) {
                return (endpoint.host.lowercase().removePrefix("www.")) != targetHost
            }
        }
        val presents = hostLike.matchEntire(l)?.groupValues?.get(1)?.lowercase()?.removePrefix("www.")
        if (presents != null) return targetHost == null || presents != targetHost
        return false
    }

    // Returns the host of this URI, or null when it cannot be parsed.
    private fun String.toHttpUrlOrNullSafe(): String? =
        runCatching { URI(this).host }.getOrNull()

    private fun detectLinks(text: String, existing: List<Span>): List<Span> {
        // Cheap pre-check that skips the regex when no URL can be present.
        if (!text.contains("http", ignoreCase = true) && !text.contains("www.", ignoreCase = true)) return emptyList()
        // Bare URLs inside links, inline code or chips are skipped. Mention and emphasis spans are
        // not excluded, so a URL in bold gets both spans.
        val protectedZones =
            existing
                .filter { it.kind is SpanKind.Link || it.kind is SpanKind.Code || it.kind is SpanKind.Chip }
        return url.findAll(text).mapNotNull { match ->
            var start = match.range.first
            var end = match.range.last + 1
            // Drop trailing punctuation and unbalanced closing brackets.
            while (end > start) {
                val last = text[end - 1]
                val candidate = text.substring(start, end)
                when {
                    last in ".,;:!?'\"" -> end--
                    last == ')' && candidate.count { it == ')' } > candidate.count { it == '(' } -> end--
                    last == ']' && candidate.count { it == ']' } > candidate.count { it == '[' } -> end--
                    else -> break
                }
            }
            if (end - start < 5) return@mapNotNull null
            if (protectedZones.any { it.start < end && start < it.end }) return@mapNotNull null
            val candidate = text.substring(start, end)
            Span(start, end, SpanKind.Link(if (candidate.startsWith("www.", ignoreCase = true)) "https://$candidate" else candidate))
        }.toList()
    }
}
