package com.fenraro.app.core.text

import java.text.Normalizer

/**
 * Coerces an arbitrary string into a single line of text for display.
 *
 * What this does:
 *  - Bidi controls (embeddings, overrides, isolates, LRM/RLM/ALM) are dropped.
 *  - Control characters and Unicode line/paragraph separators become a plain space.
 *  - Runs of spaces are collapsed to one.
 *  - Leading whitespace, blank fillers, channel sigils, format characters and combining marks
 *    are trimmed from the start; trailing whitespace is trimmed from the end.
 */
fun sanitizeDisplayLabel(value: String?): String {
    if (value.isNullOrEmpty()) return ""

    // NFKC folds compatibility forms (e.g. fullwidth `＃`→`#`, Hangul filler U+3164 → U+1160)
    // before the stripping pass.
    val folded = Normalizer.normalize(value, Normalizer.Form.NFKC)

    // Pass 1 — drop bidi controls and replace controls/separators with a normal space so
    // intra-string word boundaries survive for wrapping.
    val stripped = StringBuilder(folded.length)
    var i = 0
    while (i < folded.length) {
        // Iterate by code point so surrogate pairs (emoji, supplementary letters) are classified
        // whole rather than as lone surrogates.
        val cp = folded.codePointAt(i)
        i += Character.charCount(cp)
        when {
            isBidiControl(cp) -> Unit
            isRenderStoppingOrInvisible(cp) -> stripped.append(' ')
            else -> stripped.appendCodePoint(cp)
        }
    }

    // Pass 2 — collapse runs of spaces to one.
    val collapsed = StringBuilder(stripped.length)
    for (j in stripped.indices) {
        val c = stripped[j]
        // Only U+0020 runs collapse; no-break and other space characters stay as typed. Example:
        // "a \t b" becomes "a   b" in pass 1, then "a b".
        if (c == ' ' && collapsed.isNotEmpty() && collapsed[collapsed.length - 1] == ' ') continue
        collapsed.append(c)
    }

    // Pass 3 — trim leading spaces and junk, then trailing spaces.
    var start = 0
    while (start < collapsed.length) {
        val cp = Character.codePointAt(collapsed, start)
        // Spaces and junk may alternate, so the whole prefix goes: fullwidth "＃ ＃x" folds to "#
        // #x" and returns "x".
        if (!isSpace(cp) && !isLeadingJunk(cp)) break
        start += Character.charCount(cp)
    }
    var end = collapsed.length
    // Bounded by start, so an all-junk input ends with start == end and returns "".
    while (end > start) {
        val cp = Character.codePointBefore(collapsed, end)
        // Only spaces are trimmed here; a trailing '#', filler or combining mark is kept.
        if (!isSpace(cp)) break
        end -= Character.charCount(cp)
    }
    return collapsed.substring(start, end)
}

/**
 * isSpaceChar adds no-break spaces such as U+00A0 and U+202F, which isWhitespace excludes.
 */
private fun isSpace(cp: Int): Boolean =
    Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp == 0x85

/**
 * Codepoints rejected at ANY position: controls and line/paragraph separators. Each occurrence
 * is replaced by a space in pass 1.
 */
private fun isRenderStoppingOrInvisible(cp: Int): Boolean =
    when (Character.getType(cp)) {
        Character.CONTROL.toInt() -> true
        Character.LINE_SEPARATOR.toInt(),
        Character.PARAGRAPH_SEPARATOR.toInt() -> true
        else -> false
    }

/**
 * Codepoints trimmed ONLY at the leading edge (pass 3): blank fillers, channel sigils,
 * separators, controls, format characters and combining marks.
 */
private fun isLeadingJunk(cp: Int): Boolean =
    cp in BLANK_FILLERS || cp in CHANNEL_SIGILS || when (Character.getType(cp).toByte()) {
        // FORMAT characters such as ZWJ are removed only at the leading edge; mid-string they
        // survive pass 1, so emoji sequences stay joined.
        Character.FORMAT,
        Character.CONTROL,
        Character.SPACE_SEPARATOR,
        Character.LINE_SEPARATOR,
        Character.PARAGRAPH_SEPARATOR,
        Character.NON_SPACING_MARK,
        Character.COMBINING_SPACING_MARK,
        Character.ENCLOSING_MARK -> true
        else -> false
    }

/** Blank / filler glyphs that carry no visible content. */
private val BLANK_FILLERS = intArrayOf(
    0x115F,   // Hangul Choseong Filler
    0x1160,   // Hangul Jungseong Filler
    0x3164,   // Hangul Filler
    0xFFA0,   // Halfwidth Hangul Filler
    0x2800,   // Braille Pattern Blank
)

/** Channel-title sigils stripped from the leading edge only (pass 3). */
private val CHANNEL_SIGILS = intArrayOf(
    0x23,     // '#'
    0x266F,   // '♯' MUSIC SHARP SIGN
)

/** Explicit bidi controls (LRM/RLM/ALM, embeddings, overrides, isolates). */
private fun isBidiControl(cp: Int): Boolean =
    cp in 0x202A..0x202E ||
        cp in 0x2066..0x2069 ||
        cp == 0x200E ||
        cp == 0x200F ||
        cp == 0x061C
