package com.fenraro.app.feature.intents

import java.util.Locale

/**
 * One quick action as an intent asks for it: the kind (from the action) and the optional
 * `target`, `text` and `status` extras.
 */
data class QuickAction(
    val kind: QuickActionKind,
    /** Name of the channel, person, agent or routine to preselect. */
    val target: String? = null,
    val text: String? = null,
    val status: StatusOption? = null,
) {
    companion object {
        /** Null for an action that is not one of [QuickActionKind]. Blank extras count as absent. */
        fun parse(action: String?, extras: Map<String, String?>): QuickAction? {
            val kind = QuickActionKind.fromAction(action) ?: return null
            fun extra(key: String) = extras[key]?.trim()?.takeIf { it.isNotEmpty() }
            return QuickAction(
                kind = kind,
                target = extra("target"),
                text = extra("text"),
                status = StatusOption.match(extra("status")),
            )
        }

        /**
         * The item whose title matches [query], ignoring case and a leading `#` or `@`: an exact
         * match first, else the only title that starts with it. Null when none or several match.
         */
        fun <T> bestMatch(query: String?, items: List<T>, title: (T) -> String): T? {
            val q = normalize(query ?: return null).takeIf { it.isNotEmpty() } ?: return null
            items.firstOrNull { normalize(title(it)) == q }?.let { return it }
            return items.filter { normalize(title(it)).startsWith(q) }.singleOrNull()
        }

        private fun normalize(value: String): String =
            value.trim().trimStart('#', '@').trim().lowercase(Locale.ROOT)
    }
}
