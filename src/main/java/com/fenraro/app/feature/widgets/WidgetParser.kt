package com.fenraro.app.feature.widgets

import com.fenraro.app.core.network.nzeroJson
import kotlin.text.Regex

/**
 * Extracts inline widgets from assistant text. Two sources:
 *  1. fenced blocks — ` ```sharepad {json} ``` `, whose JSON decodes to [ChatWidget] via the
 *     `type` discriminant;
 *  2. raw tool args emitted literally instead of inside a block —
 *     `widget_type: "type"` followed by `data: "{json}"`.
 * Extraction parses the widget JSON; only blocks that decode become widgets.
 *
 * Both scans and their results are cached by content. The caches hold at most [CACHE_LIMIT]
 * entries (cleared wholesale when full; a miss is just a re-scan), and content past [MAX_SCAN]
 * chars is not scanned at all.
 */
object WidgetParser {
    // A fenced block whose info string is sharepad or present, body captured lazily.
    private val pattern = Regex("```(?:sharepad|present)[ \\t]*\\r?\\n([\\s\\S]*?)```")
    // `widget_type: "<type>"` then `data: "<json string>"` (data is quoted JSON with \" escapes).
    private val rawToolArgs = Regex(
        "widget_type:\\s*\"(\\w+)\"\\s*data:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"",
    )

    // ── content memo caches (keyed by content hash, checked against the content itself) ──

    private const val CACHE_LIMIT = 200
    /**
     * Content longer than this is still scanned but never cached, so every call scans it again.
     */
    private const val MAX_CACHED = 16_000
    // Keys whose hashCode collide evict each other, so an equality check guards the rare collision.
    private class Entry<T>(val content: String, val value: T)
    private val extractCache = HashMap<Int, Entry<List<ParsedWidgetBlock>>>()
    private val stripCache = HashMap<Int, Entry<String>>()
    private val lock = Any()

    /**
     * A hash hit whose stored content differs counts as a miss, so a collision never returns
     * another message's result.
     */
    private fun <T> HashMap<Int, Entry<T>>.lookup(content: String): T? {
        val e = this[content.hashCode()] ?: return null
        return if (e.content == content) e.value else null
    }

    private fun <T> HashMap<Int, Entry<T>>.store(content: String, value: T) {
        if (content.length > MAX_CACHED) return // too large to cache; recomputed on each call
        if (size >= CACHE_LIMIT) clear()
        this[content.hashCode()] = Entry(content, value)
    }

    fun extractWidgets(content: String): List<ParsedWidgetBlock> {
        // The lock covers only the map access, not the scan. Two threads may scan the same content
        // at once, and the later store just overwrites an equal result.
        synchronized(lock) { extractCache.lookup(content) }?.let { return it }
        // A missing fence skips the regex, and the empty result is still cached.
        val found = if (content.length > MAX_SCAN || !content.contains("```")) {
            emptyList()
        } else {
            pattern.findAll(content).mapNotNull { m ->
                val raw = m.groupValues[1].trim()
                // A fence whose JSON does not decode is dropped here, though stripWidgets still
                // removes it from the text.
                val w = ChatWidget.fromJson(raw) ?: return@mapNotNull null
                ParsedWidgetBlock(w, raw)
            }.toList()
        }
        synchronized(lock) { extractCache.store(content, found) }
        return found
    }

    /** [content] with every fenced widget block removed (other markdown untouched). */
    fun stripWidgets(content: String): String {
        synchronized(lock) { stripCache.lookup(content) }?.let { return it }
        val stripped =
            if (content.length > MAX_SCAN) content else pattern.replace(content, "").trim()
        synchronized(lock) { stripCache.store(content, stripped) }
        return stripped
    }

    /**
     * True if [content] holds a widget: from the cached parse when there is one, otherwise when
     * a widget fence is present.
     */
    fun hasWidgets(content: String): Boolean {
        synchronized(lock) { extractCache.lookup(content) }?.let { return it.isNotEmpty() }
        // No cached parse: a fence match stands in for a full parse.
        return content.length <= MAX_SCAN && pattern.containsMatchIn(content)
    }

    /**
     * Split a message into renderable inline widgets + the markdown that remains. Fenced blocks win;
     * otherwise raw, unfenced tool-call text is parsed so it still renders as a widget.
     */
    fun split(content: String): Pair<String, List<ParsedWidgetBlock>> {
        val fenced = extractWidgets(content)
        if (fenced.isNotEmpty()) return stripWidgets(content) to fenced
        // Gate the raw-args regex behind the cheap substring its pattern itself requires.
        val raw = if ("widget_type" in content) extractWidgetFromRawArgs(content) else null
        // A raw-args widget takes the whole message, so no markdown is left beside it.
        return if (raw != null) "" to listOf(raw) else (content to emptyList())
    }

    /** Parse the raw-tool-arg widget form into a renderable block (plus its JSON). */
    fun extractWidgetFromRawArgs(content: String): ParsedWidgetBlock? {
        if (content.length > MAX_SCAN) return null
        val m = rawToolArgs.find(content) ?: return null
        val type = m.groupValues[1]
        // Only \" and \\ are unescaped; other escapes such as \n stay for the JSON parser. For
        // example, {\"k\":\"v\"} becomes {"k":"v"}.
        val dataJson = m.groupValues[2].replace("\\\"", "\"").replace("\\\\", "\\")
        val data = runCatching { nzeroJson.parseToJsonElement(dataJson) }.getOrNull()
            // Data that does not parse, or parses to a non-object such as an array, gives null.
            as? kotlinx.serialization.json.JsonObject ?: return null
        // Inject the `type` discriminant so the data decodes into the matching ChatWidget.
        val obj = kotlinx.serialization.json.JsonObject(
            data + ("type" to kotlinx.serialization.json.JsonPrimitive(type)),
        )
        val w = ChatWidget.fromJson(obj) ?: return null
        // rawJson is the re-serialized object with the injected type, not the matched text.
        return ParsedWidgetBlock(w, obj.toString())
    }

    // Content longer than this is not scanned for widgets.
    private const val MAX_SCAN = 100_000
}
