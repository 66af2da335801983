package com.fenraro.app.feature.chat.search

import kotlinx.serialization.Serializable

/** One message hit; [highlight] is the matched text with the API's `<mark>` markup (see [SearchViewModel.cleanHighlight]). */
@Serializable
data class MessageSearchResult(
    val message: SearchedMessage,
    val highlight: String? = null,
)
