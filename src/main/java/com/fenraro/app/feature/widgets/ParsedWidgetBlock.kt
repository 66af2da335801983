package com.fenraro.app.feature.widgets

/** One widget block scanned from content: the parsed [widget] plus its [rawJson]. */
data class ParsedWidgetBlock(val widget: ChatWidget, val rawJson: String)
