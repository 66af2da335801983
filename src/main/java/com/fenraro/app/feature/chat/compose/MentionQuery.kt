/*
 * Holds the '@' offset of an active mention and the text after it.
 */
package com.fenraro.app.feature.chat.compose

data class MentionQuery(val start: Int, val query: String)
