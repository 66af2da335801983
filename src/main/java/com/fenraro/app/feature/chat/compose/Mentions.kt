package com.fenraro.app.feature.chat.compose

import com.fenraro.app.core.model.WorkspaceMember
import kotlin.collections.asSequence
import kotlin.comparisons.compareBy
import kotlin.sequences.toList

/**
 * Heuristics for the @mention picker:
 *  - find the active "@query" at the cursor (the '@' must start at a word
 *    boundary and the query can't contain whitespace);
 *  - filter workspace members by a case-insensitive name substring or email
 *    prefix, excluding the current user, prefix matches first.
 */
object Mentions {
    fun find(text: String, cursor: Int): MentionQuery? {
        val c = cursor.coerceIn(0, text.length)
        // At c = 0 the search starts at -1 and finds nothing.
        val at = text.lastIndexOf('@', startIndex = c - 1)
        if (at < 0) return null
        // An '@' after a non-whitespace character, as in an email address, starts no mention.
        if (at > 0 && !text[at - 1].isWhitespace()) return null
        val query = text.substring(at + 1, c)
        if (query.any { it.isWhitespace() }) return null
        return MentionQuery(at, query)
    }

    fun suggestions(
        members: List<WorkspaceMember>,
        query: String,
        currentUserId: String?,
        limit: Int = 6,
    ): List<WorkspaceMember> {
        val q = query.lowercase()
        return members.asSequence()
            .filter { it.userId != currentUserId && it.displayName.isNotBlank() }
            .filter { q.isEmpty() || it.displayName.lowercase().contains(q) || it.email.lowercase().startsWith(q) }
            .sortedWith(compareBy({ !it.displayName.lowercase().startsWith(q) }, { it.displayName.lowercase() }))
            .take(limit)
            .toList()
    }

    /** Replace the active "@query" with "@Name " and return the new text + cursor. */
    fun insert(text: String, mention: MentionQuery, cursor: Int, displayName: String): Pair<String, Int> {
        val c = cursor.coerceIn(mention.start, text.length)
        val token = "@$displayName "
        val newText = text.substring(0, mention.start) + token + text.substring(c)
        // For mention.start 0 and name Alice, the token "@Alice " is 7 long, so the cursor lands
        // at 7.
        return newText to (mention.start + token.length)
    }
}
